/*
 * Coordinates a matrix-routing plugin. init1 reads algorithm class names from the XML config and
 * builds the fixed list of request modes. init2 then creates one shared MatrixModel, hands it and
 * this controller to every algorithm and mode, and registers the map renderer and config panel.
 * The panel feeds user input through the setters and picks one active algorithm and one active
 * mode. Running the thread calls startWorking, which parses with the active algorithm, routes with
 * the active mode and saves with the algorithm again, while the volatile stop flag and the running
 * flag are read by the renderer and other callers.
 */
package com.velvorix.matrixrouting;

import com.velvorix.RDF_Viewer.Plugin;
import com.velvorix.RDF_Viewer.RDFViewerComponent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.swing.JScrollPane;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * When started as a thread, run() executes the whole calculation on this thread; the plugin
 * interface supplies the two-step startup, init1 followed by init2.
 */
public class MatrixController extends Thread implements Plugin
{
    // main component
    private RDFViewerComponent  m_ptrRdfViewerComponent;

    // State properties of the user session.
    Properties                  m_ptrUserSessionState;

    // model
    private MatrixModel         m_ptrModel;

    // data members for plugin infos and model
    private String              m_strPluginName;

    /**
     * NLP credential, persisted in the session properties by setNlpToken and replaced by *** in
     * every line written through logWithTime.
     */
    private String              m_strNlpToken;

    /**
     * Second NLP credential, persisted like the token and replaced by ### in log output.
     */
    private String              m_strNlpAppIdToken;

    // UI-related data members
    private JScrollPane         m_ptrConfigScrollPane;

    /**
     * Panel wrapped by m_ptrConfigScrollPane; run() tells it when a calculation starts and ends.
     */
    private MatrixConfigPanel   m_ptrConfigPanel;

    // List with algorithms. One algorithm is "active"
    private List<MatrixAlgorithm> m_listWithAlgorithms;

    /**
     * Algorithm used by startWorking for both parsing and saving; stays null until
     * setCurrentAlgorithm is called.
     */
    private MatrixAlgorithm     m_ptrCurrentActiveAlgorithm;

    // List with selected MatrixModes. One mode is "active"
    private List<MatrixMode>    m_listWithModes;

    /**
     * Mode used by startWorking for routing; it stays null until setCurrentMatrixMode is called,
     * and clearPreviousResults calls a method on it, so one must be set before a run.
     */
    private MatrixMode          m_ptrCurrentActiveMode;

    // flag to indicate if calculation should be stopped
    private volatile boolean    m_bShouldStop;

    // flag to indicate if it is the first calculation
    private boolean             m_bNewRun;

    // flag to indicate if routing is running
    private boolean             m_bCalculationRunning;

    // internal data
    private String              m_strUserSessionPropertyKeyToken;

    /**
     * Key for the app id in the session properties; the token is stored the same way under
     * m_strUserSessionPropertyKeyToken.
     */
    private String              m_strUserSessionPropertyKeyAppId;

    /**
     * Last start and end ids reported through setLastUsedStartId and setLastUsedEndId; they only
     * appear in the error message of a failed routing stage and are reset to empty before each
     * run.
     */
    private String              m_strEndId;

    private String              m_strStartId;

    /**
     * Last request text stored via setLastSendRequest; cleared before each run.
     */
    private String              m_strLastRequestSend;

    /**
     * Point counts parsed from panel text, default 1; startWorking passes them to the active mode
     * and refuses to run if either is zero or negative.
     */
    private int                 m_iNumberOfStartPoints;

    private int                 m_iNumberOfDestPoints;

    /**
     * Thread count handed to the active mode just before routing; default 1.
     */
    private int                 m_iNumberOfThreads;

    /**
     * Logger for this class; init1 forces its level to ALL, so debug lines from logWithTime are
     * not filtered by this logger's own level.
     */
    private Logger              m_ptrLogger;

    /**
     * First startup step: it resets all state, builds the mode list and loads the algorithms. It
     * must run before init2, which reads the session properties and lists stored here.
     */
    @Override
    public void init1(final String strPluginName, final Element config,
            final Properties ptrUserSessionState) throws Exception
    {
        // basic initializations
        m_strPluginName = strPluginName;
        m_strNlpToken = "";
        m_strNlpAppIdToken = "";
        m_strStartId = "";
        m_strEndId = "";
        m_strLastRequestSend = "";
        m_bShouldStop = false;
        m_bNewRun = true;
        m_bCalculationRunning = false;
        // Property names under which the two NLP credentials are written and later reloaded in
        // init2.
        m_strUserSessionPropertyKeyToken = "matrixRoutingToken";
        m_strUserSessionPropertyKeyAppId = "matrixRoutingAppId";
        m_ptrUserSessionState = ptrUserSessionState;
        m_iNumberOfStartPoints = 1;
        m_iNumberOfDestPoints = 1;
        m_iNumberOfThreads = 1;

        // initialize list with algorithms, filled from the configuration below
        m_listWithAlgorithms = new ArrayList<MatrixAlgorithm>();
        m_ptrCurrentActiveAlgorithm = null;

        // initialize list with Matrixmodes. Implementation of the mode selected
        // here! so add new modes here
        m_listWithModes = new ArrayList<MatrixMode>();
        // The two modes are added in this fixed order; neither is active until
        // setCurrentMatrixMode is called.
        m_listWithModes.add(new MatrixModeNLPRoutingRequest());
        m_listWithModes.add(new MatrixModeNormalRoutingRequest());
        m_ptrCurrentActiveMode = null;

        m_ptrLogger = Logger.getLogger(this.getClass());
        m_ptrLogger.setLevel(Level.ALL);

        // read algorithm implementations from configuration
        final NodeList ptrNodeList = config.getElementsByTagName("Algorithm");
        // A config without any Algorithm element aborts startup with an exception.
        if (ptrNodeList.getLength() == 0)
        {
            throw new Exception("Plugin " + m_strPluginName
                    + " requires at least one config element <Algorithm>");
        }

        for (int t = 0; t < ptrNodeList.getLength(); t++)
        {
            final Node ptrNode = ptrNodeList.item(t);
            final Node ptrFirstChild = ptrNode.getFirstChild();
            // The element's first child text is taken as a class name, e.g.
            // <Algorithm>pkg.SomeAlgorithm</Algorithm> yields pkg.SomeAlgorithm.
            final String strNodeValue = ptrFirstChild.getNodeValue();

            MatrixAlgorithm ptrAlgo = null;
            try
            {
                // Reflection needs a no-argument constructor and a class that is a
                // MatrixAlgorithm. Any failure, including the cast, is only printed and that entry
                // is skipped, so the list can be empty even though the element check passed.
                ptrAlgo = (MatrixAlgorithm) Class.forName(strNodeValue)
                        .newInstance();
            } catch (final Exception e)
            {
                System.out.println(m_strPluginName + ": Algorithm class "
                        + strNodeValue + " not found, will continue without it");
            }
            if (ptrAlgo != null)
            {
                m_listWithAlgorithms.add(ptrAlgo);
            }
        }
    }

    /**
     * Second startup step: reloads the credentials, creates the one MatrixModel shared by every
     * algorithm and mode, and builds the UI. Methods that touch m_ptrModel, such as setInputFile
     * or setTimes, must not be called before this.
     */
    @Override
    public void init2(final RDFViewerComponent mainComponent) throws Exception
    {
        // store main component
        m_ptrRdfViewerComponent = mainComponent;

        // load nlp token
        String strToken = m_ptrUserSessionState.getProperty(m_strUserSessionPropertyKeyToken);
        if (strToken == null)
        {
            strToken = "";
        }
        // setNlpToken also writes the value back into the session properties, so a missing entry
        // ends up stored as an empty string.
        setNlpToken(strToken);

        String strAppId = m_ptrUserSessionState.getProperty(m_strUserSessionPropertyKeyAppId);
        if (strAppId == null)
        {
            strAppId = "";
        }
        setNlpAppIdToken(strAppId);

        // initialize model
        m_ptrModel = new MatrixModel();

        // algorithms
        if (m_listWithAlgorithms != null)
        {
            // Every algorithm and mode receives this controller and the same model instance, so
            // they all read and write the same state.
            for (MatrixAlgorithm ptrAlg : m_listWithAlgorithms)
            {
                ptrAlg.setController(this);
                ptrAlg.setModel(m_ptrModel);
            }
        }

        // modes
        if (m_listWithModes != null)
        {
            for (MatrixMode ptrMode : m_listWithModes)
            {
                ptrMode.setController(this);
                ptrMode.setModel(m_ptrModel);
            }
        }

        // initializes map renderer
        new MatrixMapRenderer(m_ptrRdfViewerComponent, this);

        // initializes the config panel
        m_ptrConfigPanel = new MatrixConfigPanel(this);
        m_ptrConfigScrollPane = new JScrollPane(m_ptrConfigPanel);
        m_ptrConfigScrollPane.setName(m_strPluginName);
        // The scroll pane is named after the plugin before it is handed to the main component as a
        // plugin window.
        mainComponent.pluginWindowRegister(m_ptrConfigScrollPane,
                "Live Services");
    }

    /**
     * Disposes plugin
     * 
     */
    public void shutdown()
    {
    }

    /**
     * main component
     * 
     */
    public RDFViewerComponent getMainComponent()
    {
        return m_ptrRdfViewerComponent;
    }

    /**
     * Displays message box.
     * 
     */
    public void showMessageBox(final String text, final Throwable e)
    {
        m_ptrRdfViewerComponent.showErrorMessageBox(text, e);
    }

    /**
     * redraws canvas
     * 
     */
    public void redraw()
    {
        // tell the map to force a redraw
        m_ptrRdfViewerComponent.getMapComponent().repaint();
    }

    /**
     * Splits the path at the last backslash or slash into file name and directory (kept with its
     * trailing separator), e.g. "C:\\in\\m.csv" gives "m.csv" and "C:\\in\\", "/in/m.csv" gives
     * "m.csv" and "/in/". A path without a separator leaves both model values unchanged.
     */
    public void setInputFile(final String strSourceFile)
    {
        // remove previous parsing results and results
        m_ptrModel.clearMatrixPoints();
        m_ptrModel.clearRouteInfoList();
        // Unlike clearPreviousResults, choosing a file also drops the time slots, so times entered
        // before the file was chosen are gone.
        m_ptrModel.clearTimeSlots();

        String strDirectory = null;

        // windows or unix separator
        final int iIndexOfSlash = Math.max(strSourceFile.lastIndexOf("\\"), strSourceFile.lastIndexOf("/"));
        // A trailing separator, as in "/in/", stores an empty file name together with the
        // directory "/in/".
        if ((iIndexOfSlash != -1) && (iIndexOfSlash < strSourceFile.length()))
        {
            m_ptrModel.setInputFileName(strSourceFile.substring(
                    iIndexOfSlash + 1, strSourceFile.length()));

            // store directory for later saving
            strDirectory = strSourceFile.substring(0, iIndexOfSlash + 1);
            m_ptrModel.setInputDirectory(strDirectory);
        }

        logWithTime("File choosen: " + strSourceFile);
    }

    /**
     * Starts matrix routing
     * 
     */
    public void startWorking()
    {
        // bRet gates the stages: parsing, routing and saving each run only if every earlier stage
        // succeeded. Each stage catches its own exceptions, so a failure is logged instead of
        // reaching run().
        boolean bRet = false;

        // Clears previous parsing and routing
        clearPreviousResults();

        // Check Global variables for Start and End Points numbers
        if ((m_iNumberOfStartPoints <= 0) || (m_iNumberOfDestPoints <= 0))
        {
            logWithTime("Error in number of Start or Destination Points.");
            bRet = false;
        } else
        {
            // pass info to Mode interface
            m_ptrCurrentActiveMode
                    .setNumberOfStartPoints(this.m_iNumberOfStartPoints);
            m_ptrCurrentActiveMode
                    .setNumberOfDestinationPoints(this.m_iNumberOfDestPoints);
            bRet = true;
        }

        // Start Algorithm to parse input file
        try
        {
            if (bRet)
            {
                // Parsing is delegated to the active algorithm; a false return and an exception
                // are both treated as failure.
                bRet = m_ptrCurrentActiveAlgorithm.parseInputFile();
                if (bRet)
                {
                    logWithTime("Parsing successfully done.");
                } else
                {
                    logWithTime("Error parsing file: "
                            + m_ptrModel.getInputFileName());
                }
            }
        } catch (final Exception e)
        {
            bRet = false;
            logWithTime("Error parsing file: " + m_ptrModel.getInputFileName());
            logWithTime("Error message: " + e.getMessage(), true);
        }

        // Start Matrix routing
        try
        {
            if (bRet)
            {
                // The thread count is handed over only now, so a value changed in the panel before
                // the run starts is used.
                m_ptrCurrentActiveMode.setThreadCount(m_iNumberOfThreads);

                bRet = m_ptrCurrentActiveMode.startMatrixRouting();

                if (bRet)
                {
                    logWithTime("Matrix routing successfully done.");
                } else
                {
                    // When the stop flag is set, a false result is not reported as an error.
                    if (!m_bShouldStop)
                    {
                        logWithTime("Error happened during matrix routing.");
                    }
                }
            }
        } catch (final Exception e1)
        {
            bRet = false;

            logWithTime("Error during matrix routing processing start id "
                    + m_strStartId + " and end id " + m_strEndId);
            logWithTime("Could not process time or date: " + e1.getMessage(),
                    true);
        }

        try
        {
            // Save results
            if (bRet)
            {
                // Saving is delegated back to the active algorithm. The logged path joins the
                // model's input directory and output file name, e.g. "/in/" and "out.csv" give
                // /in/out.csv, made absolute.
                bRet = m_ptrCurrentActiveAlgorithm.saveRoutingInfoToOutputFile();
                if (bRet)
                {
                    logWithTime("Saved result into "
                            + new File(m_ptrModel.getInputDirectory() + m_ptrModel.getOutputFileName())
                                    .getAbsolutePath() + ".");
                } else
                {
                    logWithTime("Saving of outputfile.");
                }
            }
        } catch (final Exception e)
        {
            bRet = false;
            logWithTime("Error saving matrix routing results.");
            logWithTime("Error message: " + e.getMessage(), true);
        }

        // A cancelled run logs only the cancellation line, not the general error warning.
        if (!bRet && !m_bShouldStop)
        {
            logWithTime("Please be aware that errors happened during matrix calculation. Please check logging text here.");
        }
        if (m_bShouldStop)
        {
            logWithTime("Calculation canceled on user request.");
        }
    }

    /**
     * Resets per-run state at the start of every run. Clearing m_bShouldStop here discards a stop
     * that was requested before the run began. Time slots, date, time zone and the other panel
     * settings are kept.
     */
    private void clearPreviousResults()
    {
        m_bShouldStop = false;
        m_ptrModel.clearMatrixPoints();
        m_ptrModel.clearRouteInfoList();
        m_strStartId = "";
        m_strEndId = "";
        m_strLastRequestSend = "";
        // The mode's route id counter restarts at 0 for each run.
        m_ptrCurrentActiveMode.resetInternalRouteId();
        // Marks the coming requests as the first of this run until some caller sets the flag to
        // false via setNewRun.
        setNewRun(true);
    }

    public void setLastUsedEndId(final String strEndId)
    {
        m_strEndId = strEndId;
    }

    public String getLastUsedEndId()
    {
        return m_strEndId;
    }

    public void setLastUsedStartId(final String strStartId)
    {
        m_strStartId = strStartId;
    }

    public String getLastUsedStartId()
    {
        return m_strStartId;
    }

    public void logWithTime(final String strLogString)
    {
        logWithTime(strLogString, false);
    }

    /**
     * Prefixes the message with the current time as HH:mm:ss and writes it at debug level when
     * bDebug is set, otherwise at info. Every occurrence of the token is first replaced by *** and
     * of the app id by ###, e.g. token "k1" turns "key=k1" into "key=***". A null message logs a
     * fixed error text instead.
     */
    public void logWithTime(String strLogString, final boolean bDebug)
    {
        final Date ptrDate = new Date(System.currentTimeMillis());
        // Creating the formatter on each call avoids sharing a SimpleDateFormat, which is not
        // thread-safe, between threads.
        final SimpleDateFormat ptrDateFormatter = new SimpleDateFormat(
                "HH:mm:ss");
        final String strTime = ptrDateFormatter.format(ptrDate);

        if (strLogString != null)
        {
            // replace token string with asterisks
            if (!m_strNlpToken.equals(""))
            {
                strLogString = strLogString.replace(m_strNlpToken, "***");
            }
            if (!getNlpAppIdToken().equals(""))
            {
                strLogString = strLogString.replace(getNlpAppIdToken(), "###");
            }

            if (bDebug)
            {
                this.getLogger().debug(strTime + ": " + strLogString);
            } else
            {
                this.getLogger().info(strTime + ": " + strLogString);
            }
        } else
        {
            this.getLogger().info(strTime + ": " + "Error in LogText");
        }
    }

    /**
     * Null is stored as empty. The value is also written to the session properties, so init2
     * reloads it from there.
     */
    public void setNlpToken(String strToken)
    {
        if (strToken == null)
        {
            strToken = "";
        }

        m_strNlpToken = strToken;
        m_ptrUserSessionState.setProperty(m_strUserSessionPropertyKeyToken,
                m_strNlpToken);
    }

    public String getNlpToken()
    {
        return m_strNlpToken;
    }

    /**
     * Same as setNlpToken for the app id, under its own property key.
     */
    public void setNlpAppIdToken(String strToken)
    {
        if (strToken == null)
        {
            strToken = "";
        }

        m_strNlpAppIdToken = strToken;
        m_ptrUserSessionState.setProperty(m_strUserSessionPropertyKeyAppId,
                m_strNlpAppIdToken);
    }

    public String getNlpAppIdToken()
    {
        return m_strNlpAppIdToken;
    }

    /**
     * Null or empty input leaves the model's previous date unchanged; setTimeZone,
     * setTransportType, setRouteMode and setTrafficMode follow the same rule.
     */
    public void setDate(final String strDate)
    {
        if ((strDate != null) && (strDate.length() > 0))
        {
            m_ptrModel.setDate(strDate);
        }
    }

    /**
     * Replaces all time slots with the semicolon-separated list, appending seconds to entries with
     * exactly one colon. Example: "8:30; 9:15:10" adds "8:30:00" and "9:15:10", while "8" would be
     * added unchanged. Null or empty input leaves no slots at all, unlike the other setters, which
     * keep the old value.
     */
    public void setTimes(final String strTimes)
    {
        m_ptrModel.clearTimeSlots();

        if ((strTimes != null) && (strTimes.length() > 0))
        {
            // split and parse
            final String[] straTimes = strTimes.split(";");
            for (int i = 0; i < straTimes.length; i++)
            {
                // append seconds if only hours and minutes were entered
                String strTime = straTimes[i].trim();
                final String[] straTimeParts = strTime.split(":");
                if (straTimeParts.length == 2)
                {
                    strTime += ":00";
                }
                m_ptrModel.addTimeSlot(strTime);
            }
        }
    }

    public void setTimeZone(final String strTimeZone)
    {
        if ((strTimeZone != null) && (strTimeZone.length() > 0))
        {
            m_ptrModel.setTimeZone(strTimeZone);
        }
    }

    /**
     * Thread body. It sets the running flag, which repaints and hides results in the renderer, and
     * tells the panel. It then runs the whole calculation and reverses both steps in the opposite
     * order, so the final repaint draws the new results.
     */
    @Override
    public void run()
    {
        setCalculationRunning(true);

        m_ptrConfigPanel.setStartWorking();

        // Start main routine
        startWorking();

        m_ptrConfigPanel.setEndWorking();

        setCalculationRunning(false);
    }

    public void setTransportType(final String strTransportType)
    {
        if ((strTransportType != null) && (strTransportType.length() > 0))
        {
            m_ptrModel.setTransportType(strTransportType);
        }
    }

    public void setRouteMode(final String strRouteMode)
    {
        if ((strRouteMode != null) && (strRouteMode.length() > 0))
        {
            m_ptrModel.setRouteMode(strRouteMode);
        }
    }

    public void setTrafficMode(final String strTrafficMode)
    {
        if ((strTrafficMode != null) && (strTrafficMode.length() > 0))
        {
            m_ptrModel.setTrafficMode(strTrafficMode);
        }
    }

    public List<MatrixAlgorithm> getAlgorithmList()
    {
        return m_listWithAlgorithms;
    }

    public MatrixAlgorithm getCurrentAlgorithm()
    {
        return m_ptrCurrentActiveAlgorithm;
    }

    /**
     * The field is read separately for parsing and for saving, so a change made during a run
     * affects the remaining stages of that run.
     */
    public void setCurrentAlgorithm(final MatrixAlgorithm ptrCurrAlgorithm)
    {
        m_ptrCurrentActiveAlgorithm = ptrCurrAlgorithm;
    }

    public List<MatrixMode> getMatrixModeList()
    {
        return m_listWithModes;
    }

    public MatrixMode getCurrentMatrixMode()
    {
        return m_ptrCurrentActiveMode;
    }

    public void setCurrentMatrixMode(final MatrixMode ptrCurrentActiveMode)
    {
        m_ptrCurrentActiveMode = ptrCurrentActiveMode;
    }

    /**
     * Sets the volatile flag that the calculation thread and any caller of getCancelMatrixRouting
     * read. It stays set after the run, which keeps the renderer from drawing, until the next run
     * clears it.
     */
    public void setStop()
    {
        m_bShouldStop = true;
    }

    /**
     * Unparsable text logs an error and keeps 1, e.g. "abc" gives 1. "0" or "-3" also logs an
     * error but is still stored, so startWorking refuses the run. setNumberOfDestinationPoints
     * follows the same rules.
     */
    public void setNumberOfStartPoints(final String strStartPoints)
    {
        int iNbr = 1;
        try
        {
            iNbr = Integer.parseInt(strStartPoints);
        } catch (final Exception e)
        {
            this.getLogger().error("The number of StartPoints is not correct!",
                    e);
        }
        if (iNbr <= 0)
        {
            this.getLogger().error(
                    "ERROR: The number of StartPoints must be greater than 0!");
        }
        m_iNumberOfStartPoints = iNbr;
    }

    public void setNumberOfDestinationPoints(final String strDestPoints)
    {
        int iNbr = 1;
        try
        {
            iNbr = Integer.parseInt(strDestPoints);
        } catch (final Exception e)
        {
            this.getLogger().error(
                    "The number of DestinationPoints is not correct!", e);
        }
        if (iNbr <= 0)
        {
            this.getLogger()
                    .error("ERROR: The number of DestinationPoints must be greater than 0!");
        }
        m_iNumberOfDestPoints = iNbr;
    }

    /**
     * Same parsing rules, but a non-positive count is passed to the mode unchanged, since
     * startWorking checks only the two point counts.
     */
    public void setNumberOfThreads(final String strThreadCount)
    {
        int iNbr = 1;
        try
        {
            iNbr = Integer.parseInt(strThreadCount);
        } catch (final Exception e)
        {
            this.getLogger().error("The number of Threads is not correct!", e);
        }
        if (iNbr <= 0)
        {
            this.getLogger()
                    .error("ERROR: The number of Threads must be greater than 0!");
        }
        m_iNumberOfThreads = iNbr;
    }

    public boolean getCancelMatrixRouting()
    {
        return m_bShouldStop;
    }

    public void setLastSendRequest(final String strRequest)
    {
        m_strLastRequestSend = strRequest;
    }

    public String getLastSendRequest()
    {
        return m_strLastRequestSend;
    }

    public boolean getIsNewRun()
    {
        return m_bNewRun;
    }

    public void setNewRun(final boolean bNewRun)
    {
        m_bNewRun = bNewRun;
    }

    public Logger getLogger()
    {
        return m_ptrLogger;
    }

    /**
     * Every change triggers a repaint, because the renderer draws results only while this flag is
     * false.
     */
    private void setCalculationRunning(final boolean bSet)
    {
        m_bCalculationRunning = bSet;
        this.redraw();
    }

    public boolean getCalculationRunning()
    {
        return m_bCalculationRunning;
    }

    public MatrixModel getModel()
    {
        return m_ptrModel;
    }
}
