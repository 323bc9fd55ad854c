package com.velvorix.RDF_Viewer;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Stand-in for the map viewer's main component, not the viewer's own code: it holds the map and
 * shows a registered plug-in window beside it.
 */
public class RDFViewerComponent extends JPanel
{
    private static final long serialVersionUID = 1L;

    private final MapComponent m_ptrMapComponent;

    public RDFViewerComponent()
    {
        super(new BorderLayout());
        m_ptrMapComponent = new MapComponent();
        add(m_ptrMapComponent, BorderLayout.CENTER);
    }

    public MapComponent getMapComponent()
    {
        return m_ptrMapComponent;
    }

    public void showErrorMessageBox(final String strText, final Throwable ptrError)
    {
        JOptionPane.showMessageDialog(this, ptrError == null ? strText : strText + "\n" + ptrError,
                "Error", JOptionPane.ERROR_MESSAGE);
    }

    public void showInfoMessageBox(final String strText)
    {
        JOptionPane.showMessageDialog(this, strText);
    }

    /**
     * Shows the plug-in's window beside the map, titled with its group and name.
     */
    public void pluginWindowRegister(final JComponent ptrWindow, final String strGroup)
    {
        ptrWindow.setBorder(BorderFactory.createTitledBorder(strGroup + ": " + ptrWindow.getName()));
        add(ptrWindow, BorderLayout.EAST);
        revalidate();
    }
}
