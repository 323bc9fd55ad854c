/*
 * Reads location points from a comma-separated file into the model, passes every point pair on to
 * routing without filtering, and writes each route's id, endpoints, time and distance as a quoted
 * CSV file next to the input file. parseInputFile must run first so that the model holds points.
 * The controller and model must be set before any call, and the save step reads whatever route
 * list the model holds by then.
 */
package com.velvorix.matrixrouting;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class MatrixAlgorithmProjectEz2 extends MatrixAlgorithm 
{

	public MatrixAlgorithmProjectEz2()
	{
		super();
		this.setAlgorithmName("Project_ez 2 Matrix Routing");
	}
	
	@Override
	public boolean parseInputFile() throws Exception 
	{
		boolean bRet = false;
		// Returns false without logging when the controller or model is missing, and false after
		// logging when no input file name is set.
		if(this.m_ptrController != null && this.m_ptrModel != null)
		{
			this.m_ptrController.logWithTime("Start parsing choosen file.");
			if(this.m_ptrModel.getInputFileName() != null && this.m_ptrModel.getInputFileName().length() > 0)
			{
				List<MatrixPoint> listMatrixPoints = new ArrayList<MatrixPoint>();
				
				try (BufferedReader ptrReader = new BufferedReader(new FileReader(this.m_ptrModel.getInputDirectory() + this.m_ptrModel.getInputFileName())))
				{
					String strLine = null;
					String[] straLineSplitted = null;
					while((strLine = ptrReader.readLine()) != null)
					{
						straLineSplitted = strLine.split(",");
						
						// The header row is recognised by LOCATION_GID in the first field; blank
						// lines are skipped, and any other row must have at least six fields.
						String strFirstField = straLineSplitted[0];
						
						// expected header 
						// LOCATION_GID,CITY,PROVINCE_CODE,POSTAL_CODE,LAT,LON
						if(!strFirstField.equalsIgnoreCase("LOCATION_GID") && strLine.trim().length() > 0)	// skip header and blank lines
						{
							MatrixPoint ptrPoint = new MatrixPoint();
							// The first field is the id, the sixth becomes X and the fifth becomes
							// Y, so the row "A1,Town,XX,12345,48.1,11.5" gives X 11.5 and Y 48.1.
							ptrPoint.setId(straLineSplitted[0]);
							ptrPoint.setXCoord_WGS84(Double.parseDouble(straLineSplitted[5]));
							ptrPoint.setYCoord_WGS84(Double.parseDouble(straLineSplitted[4]));
							listMatrixPoints.add(ptrPoint);
						}
					}
				}
				
				// An empty list is still stored and reported as success; a parse failure throws
				// before this point and leaves the model's points unchanged.
				this.m_ptrModel.setMatrixPoints(listMatrixPoints);
				
				bRet = true;
			}
			
			return bRet;
		}
		else
		{
			return bRet;
		}
	}

	@Override
	public boolean preProcessRouteOrPoints(	MatrixPoint ptrStartPoint, MatrixPoint ptrEndPoint,
											MatrixRouteInfo ptrRouteInfo)
	{
		// No filter and no geodesic distance are set here, so every pair goes to routing.
		boolean bRet = true;
		return bRet;
	}

	@Override
	public boolean postProcessRoute(MatrixPoint ptrStartPoint, MatrixPoint ptrEndPoint, MatrixRouteInfo ptrRouteInfo) 
	{
		// not used in this implementation
		boolean bRet = true;
		return bRet;
	}

	@Override
	public boolean saveRoutingInfoToOutputFile() throws IOException 
	{
		boolean bRet = false;
		
		this.m_ptrController.logWithTime("Start with saving MatrixRouting results to output file");
		
		String strInputFileName = this.m_ptrModel.getInputFileName();
		// Only the text after the last dot is dropped, so "sites.csv" becomes
		// "MatrixRoutingResultsFor_sites.csv"; the file goes into the input directory after any
		// earlier file with that name is deleted.
		int iIndexOfDot = strInputFileName.lastIndexOf(".");
		if(iIndexOfDot != -1)
		{
			if(iIndexOfDot < strInputFileName.length())
			{
				strInputFileName = strInputFileName.substring(0, iIndexOfDot);
			}
		}
		String strOutputFileName = "MatrixRoutingResultsFor_" + strInputFileName + ".csv";
		this.m_ptrModel.setOutputFileName(strOutputFileName);
		
		String strOutputFilePath = this.m_ptrModel.getInputDirectory() + strOutputFileName;
		
		File ptrOutputFile = new File(strOutputFilePath);
		if(ptrOutputFile.exists())
		{
			ptrOutputFile.delete();
		}
		ptrOutputFile.createNewFile();
		
		try (Writer ptrWriter = new BufferedWriter(new FileWriter(ptrOutputFile)))
		{
			ptrWriter.write(" \"ROUTE_ID\", \"FROM_ID\", \"TO_ID\", \"DRIVING_TIME\", \"DRIVING_DISTANCE\" \r\n");
			
			List<MatrixRouteInfo> listRouteInfo = this.m_ptrModel.getRouteInfoList();
			if(listRouteInfo != null)
			{
				for(MatrixRouteInfo ptrRouteInfo : listRouteInfo)
				{
					// True only once a route row is written; with no routes the file holds just
					// the header line and false is returned.
					bRet = true;
					ptrWriter.write(" \"" + ptrRouteInfo.getRouteId() + "\",\"" + ptrRouteInfo.getFromID() + "\","
							+ "\"" + ptrRouteInfo.getToID() + "\",\"" + ptrRouteInfo.getRouteTime() + "\"," + 
							"\"" + ptrRouteInfo.getRouteDistance() + "\"\r\n");
				}
			}
		}
		
		return bRet;
	}

	@Override
	public String getNeededCsvHeader() 
	{
		String strCsvHeader = "This matrix routing algorithm needs a csv file with following header: \r\n";
		strCsvHeader = strCsvHeader + "LOCATION_GID,CITY,PROVINCE_CODE,POSTAL_CODE,LAT,LON";
		return strCsvHeader;
	}

	
}
