/*
 * Drives the config panel of a harness loaded with a token. One test picks the second algorithm
 * and checks the header text that the CSV format button hands to the viewer's info box. The other
 * checks which UTC offset the panel preselects when the default zone is at +14:00.
 */
package com.velvorix.matrixrouting;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;

import org.junit.Test;

public class MatrixConfigPanelTest
{
    @Test
    public void requiredCsvFormatShowsTheChosenAlgorithmsHeader() throws Exception
    {
        final PluginHarness ptrHarness = PluginHarness.withToken();
        final JScrollPane ptrWindow = (JScrollPane) ptrHarness.m_ptrViewer.m_ptrWindow;
        // The combo box is found by its first item, and index 1 selects the second algorithm in
        // that box.
        PluginHarness.find(ptrWindow, JComboBox.class, "Basic Matrix Routing").setSelectedIndex(1);
        PluginHarness.find(ptrWindow, AbstractButton.class, "Required CSV Format").doClick();
        assertEquals(1, ptrHarness.m_ptrViewer.m_listInfoMessages.size());
        assertEquals("This matrix routing algorithm needs a csv file with following header: \r\n"
                + "ID,ZONENR,x_coord,y_coord,x_100,y_100,X,Y",
                ptrHarness.m_ptrViewer.m_listInfoMessages.get(0));
    }

    @Test
    public void preselectsTheOffsetOfADefaultZoneAtPlus14() throws Exception
    {
        final TimeZone ptrDefault = TimeZone.getDefault();
        // Kiritimati sits at UTC+14, the far end of the offsets. The offset box is found by its
        // first item, "-12:00".
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
        try
        {
            final PluginHarness ptrHarness = PluginHarness.withToken();
            assertEquals("+14:00", PluginHarness.find((JScrollPane) ptrHarness.m_ptrViewer.m_ptrWindow,
                    JComboBox.class, "-12:00").getSelectedItem());
        }
        finally
        {
            // The JVM-wide default is restored even when the assertion fails, so later tests run
            // under the usual zone.
            TimeZone.setDefault(ptrDefault);
        }
    }
}
