/*
 * Base for the request modes that the controller offers. The controller injects itself and the
 * shared model in init2. Before each run it passes the start and destination counts, resets the
 * route id counter and sets the thread count, then calls startMatrixRouting. Subclasses supply the
 * routing and the URL accessors and name themselves through setMatrixModeName.
 */
package com.velvorix.matrixrouting;

import java.io.UnsupportedEncodingException;

public abstract class MatrixMode
{
    private String          m_strModeName;

    // Controller
    protected MatrixController m_ptrController     = null;

    // Model
    protected MatrixModel      m_ptrModel          = null;

    // Data members
    protected int              m_iNbrOfStartPoints;
    protected int              m_iNbrOfDestinationPoints;
    /**
     * Route id counter for subclasses; resetInternalRouteId sets it back to 0 at the start of each
     * run.
     */
    protected int              m_iRouteIdCount;

    protected int              m_iNumberOfThreads;

    /**
     * the constructor just resets everything
     */
    public MatrixMode()
    {
        // The defaults match the controller's: one start point, one destination, one thread.
        m_strModeName = "Name not set";
        m_iNbrOfStartPoints = 1;
        m_iNbrOfDestinationPoints = 1;
        m_iRouteIdCount = 0;
        m_iNumberOfThreads = 1;
    }

    public String getMatrixModeName()
    {
        return m_strModeName;
    }

    protected void setMatrixModeName(final String strModeName)
    {
        m_strModeName = strModeName;
    }

    /**
     * store the given controller instance.
     * 
     */
    public void setController(final MatrixController ptrController)
    {
        m_ptrController = ptrController;
    }

    /**
     * store the given model instance.
     * 
     */
    public void setModel(final MatrixModel ptrModel)
    {
        m_ptrModel = ptrModel;
    }

    public void setNumberOfStartPoints(final int iNbrOfStartPoints)
    {
        m_iNbrOfStartPoints = iNbrOfStartPoints;
    }

    public void setNumberOfDestinationPoints(final int iNbrOfDestinationPoints)
    {
        m_iNbrOfDestinationPoints = iNbrOfDestinationPoints;
    }

    /**
     * The controller treats false as a failed run unless a stop was requested.
     */
    public abstract boolean startMatrixRouting()
            throws UnsupportedEncodingException;

    public void resetInternalRouteId()
    {
        m_iRouteIdCount = 0;
    }

    public abstract void setUrl(String strUrl);

    public abstract String getUrl();

    public void setThreadCount(final int iThreadCount)
    {
        m_iNumberOfThreads = iThreadCount;
    }
}
