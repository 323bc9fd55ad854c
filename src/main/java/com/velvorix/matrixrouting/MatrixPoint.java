package com.velvorix.matrixrouting;

/**
 * This class represents a matrix point
 */
public class MatrixPoint {

	/**
	 * -1 marks an unset coordinate. It is also a valid WGS84 value, so it cannot reliably signal
	 * "not set".
	 */
	private String m_strId = "";
	private double m_dXCoord_WGS84 = -1.;
	private double m_dYCoord_WGS84 = -1.;

	
	/**
	 * Get the ID
	 * @return ID
	 */
	public String getId() {
		return m_strId;
	}
	
	/**
	 * Set the ID
	 * @param strId ID to set
	 */
	public void setId(String strId) {		
		m_strId = strId;		
	}
	
	/**
	 * Gets the x WGS84 coordinate
	 * @return X-Coord
	 */
	public double getXCoord_WGS84() {
		return m_dXCoord_WGS84;
	}
	
	/**
	 * Sets the x WGS84 coordinate
	 * @param dXCoord_WGS84 value
	 */
	public void setXCoord_WGS84(double dXCoord_WGS84) {
		m_dXCoord_WGS84 = dXCoord_WGS84;
	}
	
	/**
	 * Gets the Y WGS coordinate
	 * @return Y-Coord
	 */
	public double getYCoord_WGS84() {
		// Y is sent to the router as the first waypoint value, that is as latitude.
		return m_dYCoord_WGS84;
	}
	
	/**
	 * Sets the Y WGS84 coordinate
	 * @param dYCoord_WGS84 value
	 */
	public void setYCoord_WGS84(double dYCoord_WGS84) {
		m_dYCoord_WGS84 = dYCoord_WGS84;
	}	
}
