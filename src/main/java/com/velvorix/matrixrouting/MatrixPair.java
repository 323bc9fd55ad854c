package com.velvorix.matrixrouting;

/**
 * This class represents a matrix pair
 */
public class MatrixPair {

	/**
	 * Fields are public and mutable; the routing loop reads them directly.
	 */
	public MatrixPoint m_ptrStart;
	public MatrixPoint m_ptrDest;
	
	public MatrixPair(MatrixPoint ptrStart, MatrixPoint ptrDest) {
		
		m_ptrStart = ptrStart;
		m_ptrDest = ptrDest;
	}
}
