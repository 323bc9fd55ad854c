/*
 * Keeps workflow elements sorted by weight, with equal weights in insertion order, and on each
 * paint renders all of them into one fresh MDContext, printing and skipping any element that
 * throws.
 */
package com.velvorix.RDF_Viewer;

import com.velvorix.rdf_psf_lite.renderer.MDContext;
import com.velvorix.rdf_psf_lite.renderer.MDWorkflowElement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Stand-in for the map viewer's map component, not the viewer's own code: it has no map data and
 * only paints what its workflow elements render, in weight order.
 */
public class MapComponent extends JPanel
{
    private static final long serialVersionUID = 1L;

    private final List<MDWorkflowElement> m_listElements = new ArrayList<MDWorkflowElement>();

    private final List<Integer> m_listWeights = new ArrayList<Integer>();

    public MapComponent()
    {
        setBackground(Color.DARK_GRAY);
        setPreferredSize(new Dimension(800, 600));
    }

    public void addWorkflowElement(final MDWorkflowElement ptrElement, final int iWeight)
    {
        int i = 0;
        while ((i < m_listWeights.size()) && (m_listWeights.get(i) <= iWeight))
        {
            i++;
        }
        m_listWeights.add(i, iWeight);
        m_listElements.add(i, ptrElement);
    }

    @Override
    protected void paintComponent(final Graphics ptrGraphics)
    {
        super.paintComponent(ptrGraphics);
        final MDContext ptrContext = new MDContext();
        for (final MDWorkflowElement ptrElement : m_listElements)
        {
            try
            {
                ptrElement.render(ptrContext);
            } catch (final Exception e)
            {
                e.printStackTrace();
            }
        }
        ptrContext.paint((Graphics2D) ptrGraphics, getWidth(), getHeight());
    }
}
