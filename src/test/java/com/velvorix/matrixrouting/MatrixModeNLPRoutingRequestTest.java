/*
 * Runs matrix mode (index 0) of the basic algorithm against the harness routing service over
 * generated points, block sizes and thread counts, then reads the result CSV. The tests check that
 * every ordered pair, self-pairs included, appears once per slot; that the thread count shrinks to
 * the number of requests; that refused requests are logged and leave only the header; and that an
 * overlong request is skipped while the others still run.
 */
package com.velvorix.matrixrouting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MatrixModeNLPRoutingRequestTest
{
    /**
     * Index of matrix mode in the controller's mode list.
     */
    static final int MODE_MATRIX = 0;

    @Rule
    public TemporaryFolder m_ptrFolder = new TemporaryFolder();

    /**
     * Runs the matrix mode with the basic algorithm over iPoints points in blocks of iBlock start
     * and destination points on iThreads threads, and returns the ids of the points.
     */
    List<String> run(final PluginHarness ptrHarness, final File ptrDir, final int iPoints, final int iBlock,
            final int iThreads, final String strTimes) throws Exception
    {
        final List<String> listIds = new ArrayList<String>();
        final StringBuilder ptrInput = new StringBuilder("ID,LAT,LON\n");
        for (int i = 0; i < iPoints; i++)
        {
            // coordinates of ten characters each, so that the request length is known
            listIds.add("P" + i);
            // For i = 0 the line is "P0,40.1234561,10.7654321". Below 100 points both coordinates
            // stay ten characters long, so the request length depends only on the block size.
            ptrInput.append("P" + i + ",4" + (i % 10) + "." + (1234561 + i * 10) + ",1" + (i / 10) + "." + (7654321 + i * 10) + "\n");
        }
        ptrHarness.prepare(PluginHarness.write(ptrDir, ptrInput.toString()), 0, MODE_MATRIX,
                PluginHarness.routingServiceUrl(), strTimes);
        // Block sizes and thread count are given as strings, as the panel fields would give them.
        ptrHarness.m_ptrController.setNumberOfStartPoints(Integer.toString(iBlock));
        ptrHarness.m_ptrController.setNumberOfDestinationPoints(Integer.toString(iBlock));
        ptrHarness.m_ptrController.setNumberOfThreads(Integer.toString(iThreads));
        // run executes on the test thread, so the result file is complete when it returns.
        ptrHarness.m_ptrController.run();
        return listIds;
    }

    @Test(timeout = 60000)
    public void routesEveryPairOnceOverSeveralThreads() throws Exception
    {
        final File ptrDir = m_ptrFolder.newFolder();
        // 2 slots of 9 block requests each on 4 threads: the last thread takes 6
        final List<String> listIds = run(PluginHarness.withToken(), ptrDir, 5, 2, 4, "08:00;17:30");
        final List<String[]> listRows = PluginHarness.rows(ptrDir);
        // 5 × 5 ordered pairs, self-pairs included, in 2 slots gives 50 rows.
        assertEquals(50, listRows.size());
        // Matrix-mode results carry the time slot in column 6.
        assertEquals(PluginHarness.expectedKeys(listIds, true, "08:00:00", "17:30:00"), PluginHarness.keys(listRows, 6));
    }

    @Test(timeout = 60000)
    public void fewerRequestsThanThreadsStartOneThreadPerRequest() throws Exception
    {
        final File ptrDir = m_ptrFolder.newFolder();
        final PluginHarness ptrHarness = PluginHarness.withToken();
        // 3 points in a block of 3 form one block pair per slot. Two slots make 2 requests, so the
        // 4 threads are cut to 2.
        final List<String> listIds = run(ptrHarness, ptrDir, 3, 3, 4, "08:00;17:30");
        assertTrue(ptrHarness.logged("Reduced number of Threads to :2"));
        assertEquals(PluginHarness.expectedKeys(listIds, true, "08:00:00", "17:30:00"),
                PluginHarness.keys(PluginHarness.rows(ptrDir), 6));
    }

    @Test(timeout = 60000)
    public void aFailingRequestIsLoggedAndTheRunGoesOn() throws Exception
    {
        final File ptrDir = m_ptrFolder.newFolder();
        // no token in the session: the service refuses every request
        final PluginHarness ptrHarness = new PluginHarness(new Properties());
        run(ptrHarness, ptrDir, 3, 2, 2, "08:00");
        assertTrue(ptrHarness.logged("failed: Status 401"));
        // The file still exists with its header, since rows reads it, but no request produced a
        // row.
        assertEquals(0, PluginHarness.rows(ptrDir).size());
    }

    @Test(timeout = 60000)
    public void aRequestPastTheLengthLimitIsLoggedAndNotSent() throws Exception
    {
        final File ptrDir = m_ptrFolder.newFolder();
        final PluginHarness ptrHarness = PluginHarness.withToken();
        // blocks of 55: the request from the first block to itself is too long, the others are not
        run(ptrHarness, ptrDir, 65, 55, 2, "08:00");
        assertTrue(ptrHarness.logged("Following HTTP request is greater than 7KB limit"));
        final List<String> listExpected = new ArrayList<String>();
        // Expected rows are the pairs with at least one point among the last 10: 65·65 − 55·55 =
        // 1200.
        for (int i = 0; i < 65; i++)
        {
            for (int j = 0; j < 65; j++)
            {
                if ((i >= 55) || (j >= 55))
                {
                    listExpected.add("P" + i + ">P" + j + "@08:00:00");
                }
            }
        }
        Collections.sort(listExpected);
        assertEquals(listExpected, PluginHarness.keys(PluginHarness.rows(ptrDir), 6));
    }
}
