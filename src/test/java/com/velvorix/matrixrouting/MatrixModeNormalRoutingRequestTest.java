/*
 * Runs per-pair mode (index 1) either against the harness routing service or against a loopback
 * HttpServer that returns one fixed JSON body. The tests cover the result columns for each of the
 * three algorithm input formats, runs stopped before any result is written, cancelling a running
 * calculation, and how time, distance, toll per country, link ids, traffic count and geodesic
 * distance are taken into the rows. The fixed server is shared by the whole class, started before
 * the first test and stopped after the last.
 */
package com.velvorix.matrixrouting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import net.sf.geographiclib.Geodesic;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MatrixModeNormalRoutingRequestTest
{
    /**
     * Index of per-pair mode in the controller's mode list.
     */
    static final int    MODE_PER_PAIR = 1;

    /**
     * Three cities in the basic ID,LAT,LON layout.
     */
    static final String BASIC_INPUT   = "ID,LAT,LON\nA,52.52,13.40\nB,48.14,11.58\nC,50.11,8.68\n";

    /**
     * The header that MatrixConfigPanelTest expects the config panel to show for the second
     * algorithm.
     */
    static final String EZ1_HEADER    = "ID,ZONENR,x_coord,y_coord,x_100,y_100,X,Y\n";

    // a routing response with two routes, toll in one of two countries and repeated link ids
    static final String RESPONSE      = "{\"response\":{\"metaInfo\":{\"additionalData\":["
            + "{\"key\":\"Other\",\"value\":\"3\"},{\"key\":\"CurrentTrafficElementsCount\",\"value\":\"17\"}]},"
            + "\"route\":[{\"leg\":[{\"link\":[{\"linkId\":\"+11\"},{\"linkId\":\"-12\"},{\"linkId\":\"11\"},{\"linkId\":\"+13\"}]}],"
            + "\"summary\":{\"distance\":1500,\"trafficTime\":120,\"baseTime\":100},"
            + "\"summaryByCountry\":[{\"country\":\"DEU\",\"flags\":[\"motorway\",\"tollroad\"],"
            + "\"additionalData\":[{\"key\":\"TollRoadDistance\",\"value\":\"1234\"}]},"
            + "{\"country\":\"AUT\",\"flags\":[\"motorway\"]}]},"
            + "{\"summary\":{\"distance\":9999,\"trafficTime\":999}}]}}";

    @Rule
    public TemporaryFolder m_ptrFolder = new TemporaryFolder();

    static HttpServer s_ptrServed;

    /** Serves RESPONSE to every request. */
    @BeforeClass
    public static void serveResponse() throws Exception
    {
        // Port 0 lets the OS pick a free loopback port; url() reads the port back.
        s_ptrServed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s_ptrServed.createContext("/", ptrExchange -> {
            final byte[] aBody = RESPONSE.getBytes(StandardCharsets.UTF_8);
            // The length is taken from the encoded bytes, so the declared body length matches what
            // is written.
            ptrExchange.sendResponseHeaders(200, aBody.length);
            try (OutputStream ptrOut = ptrExchange.getResponseBody())
            {
                ptrOut.write(aBody);
            }
        });
        s_ptrServed.start();
    }

    @AfterClass
    public static void stopServing()
    {
        s_ptrServed.stop(0);
    }

    @Test(timeout = 60000)
    public void routesEveryOrderedPairOncePerSlotInEachInputFormat() throws Exception
    {
        // algorithm input, then the result columns of time, distance and time slot (-1: none)
        final Object[][] aCases = {
            { BASIC_INPUT, 3, 4, 6 },
            { EZ1_HEADER + "1,A,0,0,0,0,13.40,52.52\n2,B,0,0,0,0,11.58,48.14\n3,C,0,0,0,0,8.68,50.11\n", 4, 7, 8 },
            { "LOCATION_GID,CITY,PROVINCE_CODE,POSTAL_CODE,LAT,LON\nA,Berlin,BE,10115,52.52,13.40\n"
                    + "B,Munich,BY,80331,48.14,11.58\nC,Frankfurt,HE,60311,50.11,8.68\n", 3, 4, -1 } };
        // The loop index serves both as the row of aCases and as the algorithm's index in the
        // list.
        for (int iAlgorithm = 0; iAlgorithm < aCases.length; iAlgorithm++)
        {
            final File ptrDir = m_ptrFolder.newFolder();
            final PluginHarness ptrHarness = PluginHarness.withToken();
            // each input ends with a blank line
            ptrHarness.prepare(PluginHarness.write(ptrDir, aCases[iAlgorithm][0] + "\n"), iAlgorithm,
                    MODE_PER_PAIR, PluginHarness.routingServiceUrl(), "08:00;17:30");
            ptrHarness.m_ptrController.run();

            // The result name is derived from the input name; see PluginHarness.resultFile.
            assertTrue(ptrHarness.logged("Saved result into " + PluginHarness.resultFile(ptrDir).getAbsolutePath() + "."));
            final List<String[]> listRows = PluginHarness.rows(ptrDir);
            for (final String[] straRow : listRows)
            {
                assertTrue(Double.parseDouble(straRow[(Integer) aCases[iAlgorithm][1]]) > 0);
                assertTrue(Double.parseDouble(straRow[(Integer) aCases[iAlgorithm][2]]) > 0);
            }
            final int iSlotColumn = (Integer) aCases[iAlgorithm][3];
            // Per-pair mode skips self-pairs: 3 ids give 6 pairs, times 2 slots makes 12 keys. The
            // format without a slot column still passes two empty slots, so its expected count is
            // also 12.
            assertEquals(PluginHarness.expectedKeys(Arrays.asList("A", "B", "C"), false,
                    (iSlotColumn < 0) ? new String[] { "", "" } : new String[] { "08:00:00", "17:30:00" }),
                    PluginHarness.keys(listRows, iSlotColumn));
        }
    }

    @Test(timeout = 60000)
    public void badInputOrStartPointsWriteNoResult() throws Exception
    {
        final File ptrDir = m_ptrFolder.newFolder();
        final PluginHarness ptrHarness = PluginHarness.withToken();
        // a basic input chosen with the Project_ez algorithm
        ptrHarness.prepare(PluginHarness.write(ptrDir, BASIC_INPUT), 1, MODE_PER_PAIR, PluginHarness.routingServiceUrl(), "08:00");
        ptrHarness.m_ptrController.run();
        // A wrong header for the chosen algorithm stops the run before any result file exists.
        assertTrue(ptrHarness.logged("Error parsing file: points.csv"));
        assertFalse(PluginHarness.resultFile(ptrDir).exists());

        // The log is cleared so the assertions below see only the second run.
        ptrHarness.m_listLog.clear();
        ptrHarness.prepare(PluginHarness.write(ptrDir, BASIC_INPUT), 0, MODE_PER_PAIR, PluginHarness.routingServiceUrl(), "08:00");
        ptrHarness.m_ptrController.setNumberOfStartPoints("0");
        ptrHarness.m_ptrController.run();
        assertTrue(ptrHarness.logged("Error in number of Start or Destination Points."));
        // The count of start points is checked before parsing, so parsing never begins.
        assertFalse(ptrHarness.logged("Start parsing choosen file."));
        assertFalse(PluginHarness.resultFile(ptrDir).exists());
    }

    @Test(timeout = 60000)
    public void cancelEndsARunWhoseRequestsKeepFailing() throws Exception
    {
        final File ptrDir = m_ptrFolder.newFolder();
        // no token in the session: the service refuses every request
        final PluginHarness ptrHarness = new PluginHarness(new Properties());
        ptrHarness.prepare(PluginHarness.write(ptrDir, BASIC_INPUT), 0, MODE_PER_PAIR, PluginHarness.routingServiceUrl(), "08:00");
        // The run gets its own thread so the test thread can call setStop while it works.
        final Thread ptrRun = new Thread(ptrHarness.m_ptrController);
        ptrRun.start();
        // Polling until the first refusal is logged makes the cancel land in the middle of the
        // run.
        while (!ptrHarness.logged("Routing Request Failed: Status 401"))
        {
            Thread.sleep(20);
        }
        ptrHarness.m_ptrController.setStop();
        // A bounded join: if the stop is ignored, the isAlive check below fails instead of the
        // test hanging.
        ptrRun.join(10000);
        assertFalse(ptrRun.isAlive());
        assertTrue(ptrHarness.logged("Calculation canceled on user request."));
        assertFalse(PluginHarness.resultFile(ptrDir).exists());
    }

    @Test(timeout = 60000)
    public void takesDistanceTimeTollAndLinksFromTheResponse() throws Exception
    {
        final File ptrDir = m_ptrFolder.newFolder();
        final PluginHarness ptrHarness = PluginHarness.withToken();
        ptrHarness.prepare(PluginHarness.write(ptrDir, "ID,LAT,LON\nA,52.52,13.40\nB,48.14,11.58\n"), 0,
                MODE_PER_PAIR, PluginHarness.url(s_ptrServed), "08:00");
        ptrHarness.m_ptrController.run();
        final List<String[]> listRows = PluginHarness.rows(ptrDir);
        assertEquals(2, listRows.size());
        for (final String[] straRow : listRows)
        {
            // Columns 3 to 7 hold time, distance, toll metres per country, slot and link ids. AUT
            // has no TollRoadDistance and gets 0.0. "+11" and "11" become one "11", while "-12"
            // keeps its sign. Both directions match because the server always sends the same body.
            assertEquals(Arrays.asList("120.0", "1500.0", "DEU=1234.0;AUT=0.0;", "08:00:00", "11;-12;13"),
                    Arrays.asList(straRow).subList(3, 8));
        }
    }

    @Test(timeout = 60000)
    public void projectEz1LeavesOutRefusedPairsAndWritesDistanceAndSamples() throws Exception
    {
        final File ptrDir = m_ptrFolder.newFolder();
        final PluginHarness ptrHarness = PluginHarness.withToken();
        // C lies past the pole: no geodesic distance can be computed to or from it
        ptrHarness.prepare(PluginHarness.write(ptrDir, EZ1_HEADER + "1,A,0,0,0,0,13.40,52.52\n"
                + "2,B,0,0,0,0,11.58,48.14\n3,C,0,0,0,0,8.68,95.0\n"), 1, MODE_PER_PAIR, PluginHarness.url(s_ptrServed), "08:00");
        ptrHarness.m_ptrController.run();
        assertTrue(ptrHarness.logged("Error pre processing route with IDs A C"));
        final List<String[]> listRows = PluginHarness.rows(ptrDir);
        // Every pair involving C is dropped in both directions. The slot sits in column 8 for this
        // format.
        assertEquals(Arrays.asList("A>B@08:00:00", "B>A@08:00:00"), PluginHarness.keys(listRows, 8));
        // GeographicLib's WGS84 inverse gives the distance between the two inputs in metres.
        final double dGeodesic = Geodesic.WGS84.Inverse(52.52, 13.40, 48.14, 11.58).s12;
        for (final String[] straRow : listRows)
        {
            assertEquals("120.0", straRow[4]);
            // 17 is the CurrentTrafficElementsCount of the response's metaInfo; the "Other" entry
            // is ignored.
            assertEquals("17", straRow[6]);
            // Column 7 holds the geodesic distance between the inputs, not the route's 1500.
            assertEquals(dGeodesic, Double.parseDouble(straRow[7]), 1e-6);
        }
    }
}
