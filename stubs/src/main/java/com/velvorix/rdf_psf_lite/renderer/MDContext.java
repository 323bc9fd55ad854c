package com.velvorix.rdf_psf_lite.renderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map renderer's drawing context, not the renderer's own code: it collects the
 * lines and points that workflow elements render and paints them scaled so that all of them fit
 * the map area, latitude upwards. Height and scale limit are not used.
 */
public class MDContext
{
    // one drawn item; a point is a line from a place to itself without a label
    private static class Item
    {
        double dLat1, dLon1, dLat2, dLon2;
        Color  ptrColor, ptrFontColor;
        Stroke ptrStroke;
        String strLabel;
    }

    private final List<Item> m_listItems = new ArrayList<Item>();

    public void renderLine(final double dLat1, final double dLon1, final double dZ1,
            final double dLat2, final double dLon2, final double dZ2, final Color ptrLineColor,
            final Color ptrFontColor, final Stroke ptrStroke, final String strLabel,
            final int iMaxScale)
    {
        final Item ptrItem = new Item();
        ptrItem.dLat1 = dLat1;
        ptrItem.dLon1 = dLon1;
        ptrItem.dLat2 = dLat2;
        ptrItem.dLon2 = dLon2;
        ptrItem.ptrColor = ptrLineColor;
        ptrItem.ptrFontColor = ptrFontColor;
        ptrItem.ptrStroke = ptrStroke;
        ptrItem.strLabel = strLabel;
        m_listItems.add(ptrItem);
    }

    public void renderPoint(final double dLat, final double dLon, final double dZ,
            final Color ptrColor, final Stroke ptrStroke, final int iMaxScale)
    {
        renderLine(dLat, dLon, dZ, dLat, dLon, dZ, ptrColor, ptrColor, ptrStroke, null, iMaxScale);
    }

    /**
     * Paints everything rendered so far into a width x height area with a margin of 20 pixels.
     */
    public void paint(final Graphics2D ptrGraphics, final int iWidth, final int iHeight)
    {
        double dMinLat = Double.MAX_VALUE, dMaxLat = -Double.MAX_VALUE;
        double dMinLon = Double.MAX_VALUE, dMaxLon = -Double.MAX_VALUE;
        for (final Item ptrItem : m_listItems)
        {
            dMinLat = Math.min(dMinLat, Math.min(ptrItem.dLat1, ptrItem.dLat2));
            dMaxLat = Math.max(dMaxLat, Math.max(ptrItem.dLat1, ptrItem.dLat2));
            dMinLon = Math.min(dMinLon, Math.min(ptrItem.dLon1, ptrItem.dLon2));
            dMaxLon = Math.max(dMaxLon, Math.max(ptrItem.dLon1, ptrItem.dLon2));
        }
        final double dScale = Math.min((iWidth - 40) / Math.max(dMaxLon - dMinLon, 1e-9),
                (iHeight - 40) / Math.max(dMaxLat - dMinLat, 1e-9));
        for (final Item ptrItem : m_listItems)
        {
            final double dX1 = 20 + (ptrItem.dLon1 - dMinLon) * dScale;
            final double dY1 = iHeight - 20 - (ptrItem.dLat1 - dMinLat) * dScale;
            final double dX2 = 20 + (ptrItem.dLon2 - dMinLon) * dScale;
            final double dY2 = iHeight - 20 - (ptrItem.dLat2 - dMinLat) * dScale;
            ptrGraphics.setColor(ptrItem.ptrColor);
            ptrGraphics.setStroke(ptrItem.ptrStroke);
            ptrGraphics.draw(new Line2D.Double(dX1, dY1, dX2, dY2));
            if (ptrItem.strLabel != null)
            {
                ptrGraphics.setColor(ptrItem.ptrFontColor);
                ptrGraphics.drawString(ptrItem.strLabel, (float) (dX1 + dX2) / 2, (float) (dY1 + dY2) / 2);
            }
        }
    }
}
