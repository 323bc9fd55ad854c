/*
 * Checks that MatrixMapRenderer draws the model's routes and points only once the Draw Result
 * button has been clicked, and not after setStop. RecordingContext turns every render call into a
 * text line, so the exact output and its order can be compared.
 */
package com.velvorix.matrixrouting;

import static org.junit.Assert.assertEquals;

import com.velvorix.rdf_psf_lite.renderer.MDContext;

import java.awt.Color;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;

import org.junit.Test;

public class MatrixMapRendererTest
{
    /** Records what is rendered instead of drawing it. */
    static class RecordingContext extends MDContext
    {
        /**
         * One entry is added per render call, in call order.
         */
        List<String> m_listRendered = new ArrayList<String>();

        @Override
        public void renderLine(final double dLat1, final double dLon1, final double dZ1,
                final double dLat2, final double dLon2, final double dZ2, final Color ptrLineColor,
                final Color ptrFontColor, final Stroke ptrStroke, final String strLabel, final int iMaxScale)
        {
            // Heights, colors and stroke are dropped. Only the endpoints and the label are kept
            // for comparison.
            m_listRendered.add("line " + dLat1 + "," + dLon1 + " " + dLat2 + "," + dLon2 + " " + strLabel);
        }

        @Override
        public void renderPoint(final double dLat, final double dLon, final double dZ,
                final Color ptrColor, final Stroke ptrStroke, final int iMaxScale)
        {
            m_listRendered.add("point " + dLat + "," + dLon);
        }
    }

    /**
     * Latitude goes into the Y coordinate and longitude into the X coordinate.
     */
    static MatrixPoint point(final String strId, final double dLat, final double dLon)
    {
        final MatrixPoint ptrPoint = new MatrixPoint();
        ptrPoint.setId(strId);
        ptrPoint.setYCoord_WGS84(dLat);
        ptrPoint.setXCoord_WGS84(dLon);
        return ptrPoint;
    }

    static MatrixRouteInfo route(final String strFrom, final String strTo)
    {
        final MatrixRouteInfo ptrRoute = new MatrixRouteInfo();
        ptrRoute.setFromID(strFrom);
        ptrRoute.setToID(strTo);
        // Fixed distance and time, so the route label can be matched exactly.
        ptrRoute.setRouteDistance(1500);
        ptrRoute.setRouteTime(120);
        return ptrRoute;
    }

    static List<String> render(final MatrixController ptrController) throws Exception
    {
        final RecordingContext ptrContext = new RecordingContext();
        // Each call uses a fresh renderer and context, so each result reflects the controller's
        // state at that moment.
        new MatrixMapRenderer(new PluginHarness.Viewer(), ptrController).render(ptrContext);
        return ptrContext.m_listRendered;
    }

    @Test
    public void drawsTheResultsOnlyWhenAskedAndNotCancelled() throws Exception
    {
        final PluginHarness ptrHarness = PluginHarness.withToken();
        final MatrixController ptrController = ptrHarness.m_ptrController;
        ptrController.getModel().setMatrixPoints(new ArrayList<MatrixPoint>(
                Arrays.asList(point("A", 52.5, 13.4), point("B", 48.1, 11.6))));
        ptrController.getModel().addRouteInfoNode(route("A", "B"));
        // No point has id X, so this route produces no line in the expected output.
        ptrController.getModel().addRouteInfoNode(route("A", "X"));
        // Nothing is drawn before the button is clicked, even though the model holds points and
        // routes.
        assertEquals(0, render(ptrController).size());

        final AbstractButton ptrDrawResult = PluginHarness.find(ptrHarness.m_ptrViewer.m_ptrWindow,
                AbstractButton.class, "Draw Result");
        ptrDrawResult.doClick();
        // The line comes first, then the points in model order. The label is from/to followed by
        // distance and time as doubles.
        assertEquals(Arrays.asList("line 52.5,13.4 48.1,11.6 A/B km: 1500.0 time: 120.0",
                "point 52.5,13.4", "point 48.1,11.6"), render(ptrController));

        // Stopping after drawing was enabled makes the renderer output nothing again.
        ptrController.setStop();
        assertEquals(0, render(ptrController).size());
    }
}
