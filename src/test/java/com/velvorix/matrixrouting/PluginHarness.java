/*
 * Test fixture that loads MatrixController as the viewer does. It calls init1 with the shipped
 * /matrixrouting.xml and the given session properties, then init2 with a Viewer that records what
 * it receives. It then swaps the controller's log4j appenders for one that keeps each rendered
 * message in a synchronized list, which logged() searches. prepare hands over run settings the way
 * the start button would. write, resultFile, rows, keys and expectedKeys turn the CSV input and
 * output into sorted "from>to@slot" keys. find walks the Swing tree. The routing service is
 * started lazily, once, and shared by every harness in the JVM.
 */
package com.velvorix.matrixrouting;

import com.sun.net.httpserver.HttpServer;
import com.velvorix.RDF_Viewer.RDFViewerComponent;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.w3c.dom.Element;

import routingservice.RoutingService;

/**
 * Loads the plug-in as the viewer does, into a viewer component that records what it is given,
 * and runs it as the config panel does.
 */
class PluginHarness
{
    /**
     * Passed to init1; the registered window carries it as its name.
     */
    static final String PLUGIN_NAME = "Matrix Routing";

    /**
     * Keeps the registered window, its group and every info message instead of showing them.
     */
    static class Viewer extends RDFViewerComponent
    {
        private static final long serialVersionUID = 1L;
        JComponent   m_ptrWindow;
        String       m_strGroup;
        List<String> m_listInfoMessages = new ArrayList<String>();

        @Override
        public void pluginWindowRegister(final JComponent ptrWindow, final String strGroup)
        {
            m_ptrWindow = ptrWindow;
            m_strGroup = strGroup;
        }

        @Override
        public void showInfoMessageBox(final String strText)
        {
            m_listInfoMessages.add(strText);
        }
    }

    /**
     * Started on first use by routingServiceUrl and shared by all harnesses.
     */
    private static HttpServer s_ptrRoutingService;

    final Viewer           m_ptrViewer     = new Viewer();
    final MatrixController m_ptrController = new MatrixController();
    /**
     * Synchronized because routing threads append while the test thread reads via logged().
     */
    final List<String>     m_listLog       = Collections.synchronizedList(new ArrayList<String>());

    /** Loads the plug-in with its shipped config. */
    PluginHarness(final Properties ptrUserSessionState) throws Exception
    {
        // init1 must come before init2, which builds the window from the loaded algorithms.
        m_ptrController.init1(PLUGIN_NAME, config(PluginHarness.class.getResourceAsStream("/matrixrouting.xml")),
                ptrUserSessionState);
        m_ptrController.init2(m_ptrViewer);
        final Logger ptrLogger = m_ptrController.getLogger();
        // The controller's own appenders are replaced, so each message it logs also lands in
        // m_listLog as rendered text.
        ptrLogger.removeAllAppenders();
        ptrLogger.addAppender(new AppenderSkeleton()
        {
            @Override
            protected void append(final LoggingEvent ptrEvent)
            {
                m_listLog.add(ptrEvent.getRenderedMessage());
            }

            @Override
            public void close()
            {
            }

            @Override
            public boolean requiresLayout()
            {
                // No layout is needed because only the rendered message is stored.
                return false;
            }
        });
    }

    static String url(final HttpServer ptrServer)
    {
        // The server context is "/", so it answers the "/routing/6.2/" path like any other.
        return "http://127.0.0.1:" + ptrServer.getAddress().getPort() + "/routing/6.2/";
    }

    /** The Url of the routing service stand-in, started on a free loopback port on first use. */
    static synchronized String routingServiceUrl() throws Exception
    {
        // Synchronized with a null check, so concurrent callers start one service. Port 0 takes a
        // free port.
        if (s_ptrRoutingService == null)
        {
            s_ptrRoutingService = RoutingService.start(0);
        }
        return url(s_ptrRoutingService);
    }

    static Element config(final InputStream ptrConfig) throws Exception
    {
        // Returns the root element, the <Plugin> that init1 reads.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ptrConfig).getDocumentElement();
    }

    static Element config(final String strXml) throws Exception
    {
        return config(new ByteArrayInputStream(strXml.getBytes(StandardCharsets.UTF_8)));
    }

    static PluginHarness withToken() throws Exception
    {
        final Properties ptrUserSessionState = new Properties();
        // Only the token is set; the app id stays unset.
        ptrUserSessionState.setProperty("matrixRoutingToken", "tok123");
        return new PluginHarness(ptrUserSessionState);
    }

    boolean logged(final String strPart)
    {
        // Iterating a synchronizedList needs its lock held. Without it, an append from a routing
        // thread can throw ConcurrentModificationException.
        synchronized (m_listLog)
        {
            for (final String strLine : m_listLog)
            {
                if (strLine.contains(strPart))
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Chooses algorithm and mode by their index in the panel's boxes and hands over the settings
     * as the start button does before it starts the controller.
     */
    void prepare(final File ptrInput, final int iAlgorithm, final int iMode, final String strUrl,
            final String strTimes)
    {
        // Indexes follow getAlgorithmList and getMatrixModeList, as in the panel's boxes.
        m_ptrController.setCurrentAlgorithm(m_ptrController.getAlgorithmList().get(iAlgorithm));
        m_ptrController.setCurrentMatrixMode(m_ptrController.getMatrixModeList().get(iMode));
        m_ptrController.getCurrentMatrixMode().setUrl(strUrl);
        m_ptrController.setInputFile(ptrInput.getAbsolutePath());
        // Fixed date, zone "Z" and transport settings; only the slots vary per test.
        m_ptrController.setDate("2026-12-14");
        m_ptrController.setTimes(strTimes);
        m_ptrController.setTimeZone("Z");
        m_ptrController.setTransportType("car");
        m_ptrController.setRouteMode("fastest");
        m_ptrController.setTrafficMode("enabled");
    }

    static File write(final File ptrDir, final String strContent) throws Exception
    {
        // Always "points.csv", so a second write replaces the first and the result name stays
        // fixed.
        final File ptrFile = new File(ptrDir, "points.csv");
        Files.write(ptrFile.toPath(), strContent.getBytes(StandardCharsets.UTF_8));
        return ptrFile;
    }

    static File resultFile(final File ptrDir)
    {
        return new File(ptrDir, "MatrixRoutingResultsFor_points.csv");
    }

    /** The result rows below the header, each split into its unquoted fields. */
    static List<String[]> rows(final File ptrDir) throws Exception
    {
        // Files.readAllLines throws when no result file was written, so tests expecting none check
        // exists() instead.
        final List<String> listLines = Files.readAllLines(resultFile(ptrDir).toPath());
        final List<String[]> listRows = new ArrayList<String[]>();
        // The header line is skipped; a file without even a header makes subList throw.
        for (final String strLine : listLines.subList(1, listLines.size()))
        {
            // Limit -1 keeps trailing empty fields, so column indexes stay stable when the last
            // values are blank.
            final String[] straFields = strLine.trim().split(",", -1);
            for (int i = 0; i < straFields.length; i++)
            {
                straFields[i] = straFields[i].replace("\"", "");
            }
            listRows.add(straFields);
        }
        return listRows;
    }

    /** "from>to@slot" for each row, sorted; the slot is left empty where the column is -1. */
    static List<String> keys(final List<String[]> listRows, final int iSlotColumn)
    {
        final List<String> listKeys = new ArrayList<String>();
        for (final String[] straRow : listRows)
        {
            // Columns 1 and 2 are the from and to ids, for example "A>B@08:00:00". Sorting makes
            // the comparison independent of the order threads wrote the rows.
            listKeys.add(straRow[1] + ">" + straRow[2] + "@" + ((iSlotColumn < 0) ? "" : straRow[iSlotColumn]));
        }
        Collections.sort(listKeys);
        return listKeys;
    }

    /** The sorted keys of every ordered pair of the ids, self-pairs only if asked, once per slot. */
    static List<String> expectedKeys(final List<String> listIds, final boolean bSelfPairs, final String... straSlots)
    {
        final List<String> listKeys = new ArrayList<String>();
        for (final String strFrom : listIds)
        {
            for (final String strTo : listIds)
            {
                for (final String strSlot : straSlots)
                {
                    // For A, B and C without self-pairs and two slots this yields 6 × 2 = 12 keys.
                    if (bSelfPairs || !strFrom.equals(strTo))
                    {
                        listKeys.add(strFrom + ">" + strTo + "@" + strSlot);
                    }
                }
            }
        }
        Collections.sort(listKeys);
        return listKeys;
    }

    /** The first button with this text, or combo box with this first item, below the container. */
    static <T extends Component> T find(final Container ptrContainer, final Class<T> ptrType, final String strText)
    {
        for (final Component ptrChild : ptrContainer.getComponents())
        {
            // Depth-first in component order. Any match that is not a button is cast to JComboBox,
            // so ptrType must be one of those two types.
            if (ptrType.isInstance(ptrChild) && ((ptrChild instanceof AbstractButton)
                    ? strText.equals(((AbstractButton) ptrChild).getText())
                    : strText.equals(((JComboBox<?>) ptrChild).getItemAt(0))))
            {
                return ptrType.cast(ptrChild);
            }
            if (ptrChild instanceof Container)
            {
                final T ptrFound = find((Container) ptrChild, ptrType, strText);
                if (ptrFound != null)
                {
                    return ptrFound;
                }
            }
        }
        // Callers dereference the result directly, so a control that is missing surfaces as a
        // NullPointerException.
        return null;
    }
}
