package com.velvorix.matrixrouting;

import java.io.IOException;

/**
 * MatrixAlgorithm
 * This is an abstract class for all matrix routing algorithms.
 * A algorithm has to implement following methods:
 * - parseInputFile		-> parses all wanted Points for creating pairs
 * - preProcessRouteOrPoints	-> possibility to prevent creating not wanted routes in routing algorithm
 * - postProcessRoute		-> add additional information to created and calculated routes
 * - saveRoutingInfoToOutputFile	-> format of generated output file --> name of output file
 * - getNeededCsvHeader		-> returns the expected input file header
 */
abstract public class MatrixAlgorithm 
{

	/**
	 * Starts as a placeholder until a subclass calls setAlgorithmName, so getAlgorithmName never
	 * returns null for a subclass that keeps the default.
	 */
	private String m_strAlgorithmName;				///< each algorithm can a define own name
	/**
	 * Stays null until setController is called; the parse methods of the shown subclasses return
	 * false while it is null.
	 */
	protected MatrixController m_ptrController;		///< controller for change between mvc pattern
	/**
	 * Stays null until setModel is called; input and output file names and the point and route
	 * lists are read from it.
	 */
	protected MatrixModel m_ptrModel;				///< model for change between mvc pattern
	
	
	/**
	 * Controller and model are injected later through the setters, so both must be set before
	 * parseInputFile or saveRoutingInfoToOutputFile is called.
	 */
	public MatrixAlgorithm()
	{
		m_ptrController = null;
		m_ptrModel = null;
		
		m_strAlgorithmName = "Name not set";
	}

	
	/**
	 * parseInputFile
	 * start method for this algorithm for creating list of wanted points
	 * @return boolean value that indicates if all points are parsed out from input file
	 */
	abstract public boolean parseInputFile() throws Exception;
	
	
	/**
	 * preProcessRouteOrPoints
	 * method will be called before route calculation
	 * possibility to prevent the creation of not wanted routes
	 * @param ptrStartPoint - Point with values for route-start
	 * @param ptrEndPoint - Point with values for route-end
	 * @param ptrRouteInfo - Object with future results for calculatet route
	 * @return true if it is allowed to create a request with this start/end
	 */
	abstract public boolean preProcessRouteOrPoints(MatrixPoint ptrStartPoint, MatrixPoint ptrEndPoint, MatrixRouteInfo ptrRouteInfo);
	
	
	/**
	 * postProcessRoute
	 * method will be called after each successful calculation 
	 * makes it possible to add or calculate additional information to calculated route and its returned attributes
	 * @param ptrStartPoint - Point with values for route-start
	 * @param ptrEndPoint - Point with values for route-end
	 * @param ptrRouteInfo - Object with results for calculatet route
	 * @return true if additional work with this information was successful
	 */
	abstract public boolean postProcessRoute(MatrixPoint ptrStartPoint, MatrixPoint ptrEndPoint, MatrixRouteInfo ptrRouteInfo);
	
	
	/**
	 * saveRoutingInfoToOutputFile
	 * method will be called at the end of all calculations 
	 * will get list of routes, routing infos and expected results values
	 * will write in a predefined structure all calculated routes with result informations for each pair
	 * @return true if file is created and routes are saved in file
	 */
	abstract public boolean saveRoutingInfoToOutputFile() throws IOException;
	
	
	/**
	 * getNeededCsvHeader
	 * returns the expectes header for the needed input file 
	 * @return string with neded values in csv file
	 */
	abstract public String getNeededCsvHeader();
	
	
	
	public String getAlgorithmName() 
	{
		return m_strAlgorithmName;
	}


	/**
	 * Protected so that only subclasses, usually in their constructor, can rename the algorithm.
	 */
	protected void setAlgorithmName(String strAlgorithmName) 
	{
		this.m_strAlgorithmName = strAlgorithmName;
	}
	
	/**
	 * Must be called before parsing; the save methods of the subclasses call the controller
	 * without a null check.
	 */
	public void setController(MatrixController ptrController)
	{
		this.m_ptrController = ptrController;		
	}
	
	/**
	 * Must be called before parsing or saving; the subclasses read the file names and lists from
	 * this model.
	 */
	public void setModel(MatrixModel ptrModel)
	{
		this.m_ptrModel = ptrModel;		
	}

}
