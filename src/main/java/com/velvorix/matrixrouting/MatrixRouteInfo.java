package com.velvorix.matrixrouting;

import java.util.ArrayList;
import java.util.List;

/**
 * This class holds the information of a route needed for routing quality
 * evaluation. Different algorithms can be used to fill this structure
 */
public class MatrixRouteInfo {
	
	/**
	 * Stays null until the router sets it from its running counter.
	 */
	private String m_strRouteId = null;
	private String m_strFromID = "";
	private String m_strToID = "";
	
	/**
	 * Indicates the way to route back to the MMN
	 */
	private double m_dCarTimeToMonitoredNetwork = 0;
	
	/**
	 * Indicates the real route time with traffic
	 */
	private double m_dRouteTime = -1;
	
	/**
	 * Indicates the way to match back to the real destination 
	 */
	private double m_dCarTimeFromNetwork = 0;
	
	/**
	 * Amount of traffic samples when executing this route 
	 */
	private long m_lSizeOfTrafficSamples = -1;
	
	/**
	 * Stores the calculated route distance
	 */
	private double m_dRouteDistance = -1;
	
	/**
	 * Calculated time slot
	 */
	private String m_strTimeSlot = "";
	
	/**
	 * Contains nlp link IDs of the NLP route
	 */
	private List<String> m_listLinkIDs= new ArrayList<String>();
	
	/**
	 * Geodesic distance 
	 */
	private double m_dGeodesicDistance = -1;
	
	/**
	 * The toll information for every country
	 */
	private String m_tollInformation = "";
	
	/**
     * Constructor of the class
     */
    public MatrixRouteInfo() {    	
    }
       
    /**
     * Returns the route id
     * @return The route id
     */
    public String getRouteId() {
    	return m_strRouteId;
    }
    
    /**
     * Sets the route id
     * @param strRouteId Route id for this route
     */
    public void setRouteId(String strRouteId) {
    	m_strRouteId = strRouteId;
    }
    
    /**
     * Returns the route from id
     * @return From id
     */
    public String getFromID() {
    	return m_strFromID;
    }
    
    /**
     * Sets the from id
     * @param strFromID from id for this route
     */
    public void setFromID(String strFromID) {
    	m_strFromID = strFromID;
    }    
    
    /**
     * Returns the route to id
     * @return To id
     */
    public String getToID() {
    	return m_strToID;
    }
    
    /**
     * Sets the to id
     * @param strToID to id for this route
     */
    public void setToID(String strToID) {
    	m_strToID = strToID;
    }
        
    /**
	 * Indicates the way to route back to the MMN
	 */
	public double getCarTimeToMonitoredNetwork() {
		return m_dCarTimeToMonitoredNetwork;
	}    
	
	/**
	 * Indicates the way to route back to the MMN
	 */
	public void setCarTimeToMonitoredNetwork(double dCarTimeToMonitoredNetwork) {
		m_dCarTimeToMonitoredNetwork = dCarTimeToMonitoredNetwork;
	}
    
    /**
	 * Indicates the real route time with traffic
	 */
	public double getRouteTime() {
		return m_dRouteTime;
	}
		
	/**
	 * Indicates the real route time with traffic
	 */
	public void setRouteTime(double dRouteTime) {
		m_dRouteTime = dRouteTime;
	}
	
	/**
	 * Indicates the way to match back to the real destination 
	 */
	public double getCarTimeFromNetwork() {
		return m_dCarTimeFromNetwork;
	}   
	
	/**
	 * Indicates the way to match back to the real destination 
	 */
	public void setCarTimeFromNetwork(double dCarTimeFromNetwork) {
		m_dCarTimeFromNetwork = dCarTimeFromNetwork;
	} 
	
	/**
	 * Amount of traffic samples when executing this route 
	 */
	public long getSizeOfTrafficSamples() {
		return m_lSizeOfTrafficSamples;
	}
	
	/**
	 * Amount of traffic samples when executing this route 
	 */
	public void setSizeOfTrafficSamples(long lSizeOfTrafficSamples) {
		m_lSizeOfTrafficSamples = lSizeOfTrafficSamples;
	}   
	
	/**
	 * Returns the route distance when executing this route 
	 */
	public double getRouteDistance() {
		return m_dRouteDistance;
	}
	
	/**
	 * Sets the route distance when executing this route 
	 */
	public void setRouteDistance(double dDistance) {
		m_dRouteDistance = dDistance;
	}	
	
	/**
	 * Returns the time slot
	 */
	public String getTimeSlot() {
		return m_strTimeSlot;
	}

	/**
	 * Sets the time slot
	 */
	public void setTimeSlot(String strTimeSlot) {
		m_strTimeSlot = strTimeSlot;
	}
	
	/**
	 * Returns the toll information
	 */
	public String getTollInformation() {
		return m_tollInformation;
	}

	/**
	 * Sets the toll information
	 */
	public void setTollInformation(String strTollInformation) {
		m_tollInformation = strTollInformation;
	}

	/**
	 * Sets the link ids of the route
	 */
	public void setRouteLinkIds(List<String> listLinkIDs) {
		// Stores the caller's list by reference.
		m_listLinkIDs= listLinkIDs;
	}
	
	/**
	 * Returns the link ids of the route
	 */
	public List<String> getRouteLinkIds() {
		// Returns the live list, not a copy.
		return m_listLinkIDs;
	}
	
	/**
	 * Sets the geodesic distance
	 */
	public void setGeodesicDistance(double dDistance) {
		m_dGeodesicDistance = dDistance;
	}

	
	/**
	 * Returns the geodesic distance
	 */
	public double getGeodesicDistance() {
		return m_dGeodesicDistance;
	}
}
