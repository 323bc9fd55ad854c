/*
 * Draws finished matrix results on the map. The constructor registers this object as a workflow
 * element with the map component, which then calls render when drawing. render reads the points
 * and route results from the controller's model. For each route whose start and end ids match a
 * point, it draws a labelled line and a point at both ends. Nothing is drawn while a calculation
 * runs, after a cancel, when the model's draw flag is off, or when either list is empty.
 */
package com.velvorix.matrixrouting;

import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.rdf_psf_lite.renderer.MDContext;
import com.velvorix.rdf_psf_lite.renderer.MDWorkflowElement;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.List;

/**
 * Implements a map renderer drawing the calculated matrix routes between
 * start and destination points
 */
public class MatrixMapRenderer implements MDWorkflowElement
{
    // colors
    private final static Color MATRIX_LINE_COLOR = new Color(255, 255, 0);

    private final static Color MATRIX_FONT_COLOR = new Color(255, 255, 0);

    // strokes
    private final static Stroke MATRIX_LINE_STROKE = new BasicStroke(1.0f);

    /**
     * End points use a width of 4, against 1 for the route line, so they stand out.
     */
    private final static Stroke MATRIX_POINT_STROKE = new BasicStroke(4.0f);

    // main controller
    private MatrixController    m_ptrController;

    /**
     * the constructor saves the parameters and register itself as a workflow
     * element with the map component
     * 
     */
    public MatrixMapRenderer(final RDFViewerComponent ptrRdfViewerComponent,
            final MatrixController ptrController)
    {
        // register as workflow element and remember controller
        ptrRdfViewerComponent.getMapComponent().addWorkflowElement(this, 300);
        // Kept so that each render call can read the model and the running and cancel flags.
        m_ptrController = ptrController;
    }

    /**
     * called by the main component when all links are rendered, now draw a
     * line with start and end point for each route result
     * 
     */
    public void render(final MDContext ptrDrawContext) throws Exception
    {
        final List<MatrixPoint> listMatrixPoints = m_ptrController.getModel()
                .getMatrixPoints();
        if ((m_ptrController.getModel().getDrawResult())
                && ((listMatrixPoints != null) && (listMatrixPoints.size() > 0))
                && !m_ptrController.getCalculationRunning()
                && ((m_ptrController.getModel().getRouteInfoList() != null) && (m_ptrController
                        .getModel().getRouteInfoList().size() > 0))
                && !(m_ptrController.getCancelMatrixRouting()))
        {
            final List<MatrixRouteInfo> listResult = m_ptrController.getModel()
                    .getRouteInfoList();

            for (final MatrixRouteInfo ptrRouteInfo : listResult)
            {
                MatrixPoint ptrStart = null;
                MatrixPoint ptrEnd = null;
                // Linear search that takes the first point whose id equals the route's from id;
                // with duplicate ids only the first is used, and each route costs two scans of the
                // point list.
                for (final MatrixPoint ptrTest : listMatrixPoints)
                {
                    if (ptrTest.getId().equals(ptrRouteInfo.getFromID()))
                    {
                        ptrStart = ptrTest;
                        break;
                    }
                }

                for (final MatrixPoint ptrTest : listMatrixPoints)
                {
                    if (ptrTest.getId().equals(ptrRouteInfo.getToID()))
                    {
                        ptrEnd = ptrTest;
                        break;
                    }
                }

                // Routes whose from or to id matches no point are skipped without any message.
                if ((ptrStart != null) && (ptrEnd != null))
                {
                    // Label example: ids A and B with distance 12.5 and time 900 give "A/B km:
                    // 12.5 time: 900".
                    final String strName = ptrStart.getId() + "/"
                            + ptrEnd.getId() + " km: "
                            + ptrRouteInfo.getRouteDistance() + " time: "
                            + ptrRouteInfo.getRouteTime();

                    // draw line between start and end
                    ptrDrawContext.renderLine(ptrStart.getYCoord_WGS84(),
                            ptrStart.getXCoord_WGS84(), 0, ptrEnd
                                    .getYCoord_WGS84(), ptrEnd
                                    .getXCoord_WGS84(), 0, MATRIX_LINE_COLOR,
                            MATRIX_FONT_COLOR, MATRIX_LINE_STROKE, strName,
                            2200);

                    // draw point for start and end
                    ptrDrawContext.renderPoint(ptrStart.getYCoord_WGS84(),
                            ptrStart.getXCoord_WGS84(), 0, MATRIX_LINE_COLOR,
                            MATRIX_POINT_STROKE, 2200);
                    // Each end is passed with its Y coordinate before its X coordinate, followed
                    // by 0.
                    ptrDrawContext.renderPoint(ptrEnd.getYCoord_WGS84(),
                            ptrEnd.getXCoord_WGS84(), 0, MATRIX_LINE_COLOR,
                            MATRIX_POINT_STROKE, 2200);
                }
            }
        }
    }
}
