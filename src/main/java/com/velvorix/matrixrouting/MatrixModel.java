package com.velvorix.matrixrouting;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains the matrix model with all necessary information which is needed
 * for calculation and visualization (start point, end point, routes, ...)
 */
public class MatrixModel {

	// currently loaded source file.
	private String m_strInputFileName = null; 	        
    
	// currently loaded source directory.
	private String m_strInputDirectory = null;
	
	// name of the output file
	private String m_strOutputFileName = null;
	
	// contains the loaded  points
    private List<MatrixPoint> m_listMatrixPoints = null;        
    
    // contains the results of the routing    
	private List<MatrixRouteInfo> m_listRouteInfoNodes = new ArrayList<MatrixRouteInfo>();

    // Contains the date for the routing
    private String m_strDate = null;

    // Contains the time slots for the routing.
    private List<String> m_listTimesSlots = new ArrayList<String>();

    // Contains the time zone to use for the routing
    private String m_strTimeZone;

    // contains the selected transport type
    private String m_strTransportType;

    // contains the selected route mode
    private String m_strRouteMode;

    // contains the selected traffic mode
    private String m_strTrafficMode;
    
    // flag if results should be drawn in the map
    private boolean m_bDrawResult = false;
    
    /**
     * Constructor of the class
     */
    public MatrixModel() throws Exception {     	     
    	// Default time zone offset, appended directly after the time slot in the departure
    	// parameter.
    	m_strTimeZone = "+01:00";
    	m_strTransportType = "car";
    	m_strRouteMode = "fastestNow";
    	m_strTrafficMode = "enabled";
    	// No default date; it must be set before routing, otherwise the departure parameter starts
    	// with "null".
    	m_strDate = null;
    }
    
    /**
     * Sets the name of the input file
     * @param strSourceFileName
     */
    public void setInputFileName(String strSourceFileName) {
    	m_strInputFileName = strSourceFileName;
    }
    
    /**
     * Gets the name of the input file
     * @return name of the input file
     */
    public String getInputFileName() {
    	return m_strInputFileName;
    }

    /**
     * Sets the source list of the matrix model
     * @param listMatrixPoints The new list of points for the model
     */
    public void setMatrixPoints(List<MatrixPoint> listMatrixPoints) {
        // The list is stored by reference, so later changes by the caller show up here and
        // clearMatrixPoints also clears the caller's list.
        m_listMatrixPoints = listMatrixPoints;            
    }

    /**
     * Gets the list of the matrix model
     * @return Point list of the model
     */
    public List<MatrixPoint> getMatrixPoints() {        
        // May return null until setMatrixPoints is called; the routing code calls size() on it
        // without a check.
        return m_listMatrixPoints;
    }
    
    /**
     * Clears the list of points
     */
    public void clearMatrixPoints() {
    	if(m_listMatrixPoints != null) {
    		m_listMatrixPoints.clear();
    	}
    }
    
    /**
     * Adds the route info node to the result list
     * @param ptrRouteInfo
     */
    public void addRouteInfoNode(MatrixRouteInfo ptrRouteInfo) {
        // Results are appended in completion order, so the route id matches the list index within
        // a single run.
        m_listRouteInfoNodes.add(ptrRouteInfo);
    }  
    
    /**
     * Returns the whole routing result list
     * @return The route info list
     */
    public List<MatrixRouteInfo> getRouteInfoList() {
        // Returns the live list, not a copy.
        return m_listRouteInfoNodes;
    }    
    
    /**
     * Clears the route info list
     */
    public void clearRouteInfoList() {
        if(m_listRouteInfoNodes!=null) {
    		m_listRouteInfoNodes.clear();
    	}
    }
    
    /**
     * Sets the name of the input directory
     * @param strDirectory name of the directory
     */
    public void setInputDirectory(String strDirectory) {
    	m_strInputDirectory = strDirectory;
    }
    
    /**
     * Gets the name of the input directory
     * @return name of the input directory
     */
    public String getInputDirectory() {
    	return m_strInputDirectory;
    }
    
    /**
     * Sets the name of the output file
     * @param strOutputFileName name of the output file
     */
    public void setOutputFileName(String strOutputFileName) {
    	m_strOutputFileName = strOutputFileName;
    }
    
    /**
     * Gets the name of the output file
     * @return name of the output file
     */
    public String getOutputFileName() {
    	return m_strOutputFileName;
    }
    
    /**
     * Sets the date
     * @param strDate of yyyy-mm-dd
     */
    public void setDate(String strDate) {
    	m_strDate = strDate;
    }
    
    /**
     * Gets the date
     * @return date of yyyy-mm-dd
     */
    public String getDate() {
    	return m_strDate;
    }
    
    /**
     * Adds a time slot
     */
    public void addTimeSlot(String strTime) {
    	// Slots are not checked for duplicates; a duplicate slot routes every pair again.
    	m_listTimesSlots.add(strTime);
    }
    
    /**
     * Returns the list of time slots
     * @return The time slot list
     */
    public List<String> getTimeSlots() {
        // Returns the live list; the routing loop re-reads its size on every pass.
        return m_listTimesSlots;
    }
    
    /**
     * Clears the time slot list
     */
    public void clearTimeSlots() {
        if(m_listTimesSlots != null) {
    		m_listTimesSlots.clear();
    	}
    }
    
    /**
     * Sets the time zone
     */
    public void setTimeZone(String strTimeZone) {
    	m_strTimeZone = strTimeZone;
    }
    
    /**
     * Gets the time zone
     */
    public String getTimeZone() {
    	return m_strTimeZone;
    }
    
    /**
     * Sets the selected transort type
     */
    public void setTransportType(String strTransportType) {
    	m_strTransportType = strTransportType;
    }
    
    /**
     * Returns the transport type
     */
    public String getTransportType() {
    	return m_strTransportType;
    }
    
    /**
     * Sets the selected route mode
     */
    public void setRouteMode(String strRouteMode) {
    	m_strRouteMode = strRouteMode;
    }
    
    /**
     * Returns the selected route mode
     */
    public String getRouteMode() {
    	return m_strRouteMode;
    }
    
    /**
     * Sets the traffic mode
     */
    public void setTrafficMode(String strTrafficMode) {
    	m_strTrafficMode = strTrafficMode;
    }
    
    /**
     * Returns the traffic mode
     */
    public String getTrafficMode() {
    	return m_strTrafficMode;
    }
    
    /**
     * Set the draw results flag
     */
    public void setDrawResult(boolean bSelected) {
    	m_bDrawResult = bSelected;
    }
    
    /**
     * Returns the draw results flag
     */
    public boolean getDrawResult() {
    	return m_bDrawResult;
    }       
}
