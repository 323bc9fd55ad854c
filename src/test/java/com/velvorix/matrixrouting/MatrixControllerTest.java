/*
 * Exercises the two-step start of MatrixController. init1 reads the plug-in element and the
 * session Properties and loads each <Algorithm> class by name. init2 builds the window and
 * registers it with the viewer. The tests cover classes that cannot load being skipped with the
 * config order kept, the inputs locked when none load, a config without <Algorithm> being refused,
 * time-slot parsing, and the masking of token and app id in log lines.
 */
package com.velvorix.matrixrouting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

import org.junit.Test;

public class MatrixControllerTest
{
    @Test
    public void loadsTheConfiguredAlgorithmsAndRegistersItsWindow() throws Exception
    {
        final String strPackage = "com.velvorix.matrixrouting.";
        final PluginHarness.Viewer ptrViewer = new PluginHarness.Viewer();
        final MatrixController ptrController = new MatrixController();
        final Properties ptrUserSessionState = new Properties();
        ptrUserSessionState.setProperty("matrixRoutingToken", "tok123");
        ptrUserSessionState.setProperty("matrixRoutingAppId", "app42");
        // NoSuchAlgorithm names no class, so it drops out of the expected list while the other
        // three keep their config order.
        ptrController.init1(PluginHarness.PLUGIN_NAME, PluginHarness.config("<Plugin>"
                + "<Algorithm>" + strPackage + "MatrixAlgorithmProjectEz2</Algorithm>"
                + "<Algorithm>" + strPackage + "NoSuchAlgorithm</Algorithm>"
                + "<Algorithm>" + strPackage + "MatrixAlgorithmBasic</Algorithm>"
                + "<Algorithm>" + strPackage + "MatrixAlgorithmProjectEz1</Algorithm></Plugin>"),
                ptrUserSessionState);
        final List<Class<?>> listClasses = new ArrayList<Class<?>>();
        for (final MatrixAlgorithm ptrAlgorithm : ptrController.getAlgorithmList())
        {
            listClasses.add(ptrAlgorithm.getClass());
        }
        assertEquals(Arrays.asList(MatrixAlgorithmProjectEz2.class, MatrixAlgorithmBasic.class,
                MatrixAlgorithmProjectEz1.class), listClasses);

        // init2 runs after init1. The two tokens checked below come from the session keys
        // matrixRoutingToken and matrixRoutingAppId given to init1.
        ptrController.init2(ptrViewer);
        assertTrue(ptrViewer.m_ptrWindow instanceof JScrollPane);
        assertEquals(PluginHarness.PLUGIN_NAME, ptrViewer.m_ptrWindow.getName());
        assertEquals("Live Services", ptrViewer.m_strGroup);
        assertEquals("tok123", ptrController.getNlpToken());
        assertEquals("app42", ptrController.getNlpAppIdToken());
    }

    @Test
    public void opensTheWindowLockedWhenNoAlgorithmLoads() throws Exception
    {
        final PluginHarness.Viewer ptrViewer = new PluginHarness.Viewer();
        final MatrixController ptrController = new MatrixController();
        ptrController.init1(PluginHarness.PLUGIN_NAME, PluginHarness.config(
                "<Plugin><Algorithm>com.velvorix.matrixrouting.NoSuchAlgorithm</Algorithm></Plugin>"),
                new Properties());
        ptrController.init2(ptrViewer);
        final JScrollPane ptrWindow = (JScrollPane) ptrViewer.m_ptrWindow;
        assertFalse(PluginHarness.find(ptrWindow, AbstractButton.class, "Cancel").isEnabled());
        // The count ties the test to the panel's exact layout. Adding or removing a combo box, a
        // button or a text field whose text is not "1" changes the expected 15.
        int iLocked = 0;
        // Only direct children of the viewport's view are checked, not controls nested in inner
        // containers.
        for (final Component ptrInput : ((JComponent) ptrWindow.getViewport().getView()).getComponents())
        {
            // the split fields, still "1", follow the matrix mode instead
            if (ptrInput instanceof JComboBox || ptrInput instanceof AbstractButton
                    || (ptrInput instanceof JTextComponent && !"1".equals(((JTextComponent) ptrInput).getText())))
            {
                assertFalse(ptrInput.isEnabled());
                iLocked++;
            }
        }
        assertEquals(15, iLocked);
    }

    @Test
    public void refusesAConfigWithoutAlgorithm() throws Exception
    {
        try
        {
            new MatrixController().init1(PluginHarness.PLUGIN_NAME,
                    PluginHarness.config("<Plugin><Other>x</Other></Plugin>"), new Properties());
            fail("init1 accepted a config without <Algorithm>");
        } catch (final Exception e)
        {
            // The message has to name the missing element literally.
            assertTrue(e.getMessage().contains("<Algorithm>"));
        }
    }

    @Test
    public void setTimesSplitsAndPadsTheSlots() throws Exception
    {
        final PluginHarness ptrHarness = PluginHarness.withToken();
        // Slots are split on ";" and trimmed. "8:30" gains ":00" without zero-padding the hour,
        // and "17:00:15" is kept as it is.
        ptrHarness.m_ptrController.setTimes("8:30; 17:00:15;09:05");
        assertEquals(Arrays.asList("8:30:00", "17:00:15", "09:05:00"),
                ptrHarness.m_ptrController.getModel().getTimeSlots());
        // An empty string clears the slots rather than leaving one empty slot.
        ptrHarness.m_ptrController.setTimes("");
        assertTrue(ptrHarness.m_ptrController.getModel().getTimeSlots().isEmpty());
    }

    @Test
    public void logLinesMaskTokenAndAppId() throws Exception
    {
        final PluginHarness ptrHarness = PluginHarness.withToken();
        ptrHarness.m_ptrController.setNlpAppIdToken("app42");
        // withToken gives "tok123", so the token becomes "***" and the app id "###" wherever they
        // appear in the line.
        ptrHarness.m_ptrController.logWithTime("calculateroute.json?token=tok123&app_id=app42", true);
        assertTrue(ptrHarness.logged("calculateroute.json?token=***&app_id=###"));
        // Neither raw value may appear in any captured line.
        assertFalse(ptrHarness.logged("tok123"));
        assertFalse(ptrHarness.logged("app42"));
    }
}
