/*
 * Reads zone points from a comma-separated file into the model, lets a point pair through to
 * routing only when a geodesic distance between its two points can be computed, and writes the
 * finished routes as a quoted CSV file next to the input file. parseInputFile must run first,
 * since the later steps work on the point list it stores in the model. preProcessRouteOrPoints
 * stores each distance on the route info, and saveRoutingInfoToOutputFile later prints it in its
 * own column. The controller and model must be set before any call.
 */
package com.velvorix.matrixrouting;

import com.velvorix.rdf_psf_lite.util.DistanceUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class MatrixAlgorithmProjectEz1 extends MatrixAlgorithm 
{

	public MatrixAlgorithmProjectEz1()
	{
		super();
		this.setAlgorithmName("Project_ez Matrix Routing");
	}
	
	@Override
	public boolean parseInputFile() throws Exception 
	{
		boolean bRet = false;
		// Without a controller or a model the method returns false and logs nothing; with a null
		// or empty input file name it logs, then returns false without touching the model's
		// points.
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
						
						String strFirstField = straLineSplitted[0];
						
						// expected header 
						// ID,ZONENR,x_coord,y_coord,x_100,y_100,X,Y
						if(!strFirstField.equalsIgnoreCase("ID") && strLine.trim().length() > 0)	// skip header and blank lines
						{
							MatrixPoint ptrPoint = new MatrixPoint();
							// The point id comes from the second field, not the first, and the
							// seventh and eighth fields become X and Y; a row with fewer than
							// eight fields or a non-numeric coordinate throws and leaves the
							// model's point list unchanged.
							ptrPoint.setId(straLineSplitted[1]);
							ptrPoint.setXCoord_WGS84(Double.parseDouble(straLineSplitted[6]));
							ptrPoint.setYCoord_WGS84(Double.parseDouble(straLineSplitted[7]));
							listMatrixPoints.add(ptrPoint);
						}
					}
				}
				
				// The list replaces the model's points even when it is empty, and true is still
				// returned, so a file holding only the header line gives zero points and success.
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
		
		boolean bRet = false;
		if(ptrStartPoint != null && ptrEndPoint != null)
		{
			double dDistance = -1;
			
			// The Y coordinate is passed before the X coordinate for each point; a result of -1
			// counts as a failed calculation and rejects the pair.
			dDistance = DistanceUtils.getGeodesicDistanceInMeterWGS(ptrStartPoint.getYCoord_WGS84(), ptrStartPoint.getXCoord_WGS84(), ptrEndPoint.getYCoord_WGS84(), ptrEndPoint.getXCoord_WGS84());
			if(dDistance != -1)
			{
				bRet = true;
				
				ptrRouteInfo.setGeodesicDistance(dDistance);
			}
		}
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
		// Only the text after the last dot is cut, so "zones.v2.csv" gives
		// "MatrixRoutingResultsFor_zones.v2.csv", while a name without a dot is kept whole.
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
			ptrWriter.write(" \"ROUTE_ID\", \"FROM_ZONE\", \"TO_ZONE\", \"CAR_TIME_TO_MONITORED_NETWORK\", \"CAR_TIME_ON_NETWORK\", \"CAR_TIME_FROM_NETWORK\", \"SIZE_OF_SAMPLE\", \"THE_GEODESIC_DISTANCE\", \"TIME_SLOT\" \r\n");
			
			List<MatrixRouteInfo> listRouteInfo = this.m_ptrModel.getRouteInfoList();
			if(listRouteInfo != null)
			{
				for(MatrixRouteInfo ptrRouteInfo : listRouteInfo)
				{
					// True only once a route row is written; a null or empty route list leaves a
					// file holding just the header line and returns false.
					bRet = true;
					
					// CAR_TIME_ON_NETWORK is filled from getRouteTime, and SIZE_OF_SAMPLE from
					// the route's traffic sample count.
					ptrWriter.write(" \"" + ptrRouteInfo.getRouteId() + "\",\"" + ptrRouteInfo.getFromID() + "\","
							+ "\"" + ptrRouteInfo.getToID() + "\",\"" + ptrRouteInfo.getCarTimeToMonitoredNetwork() + "\"," + 
							"\"" + ptrRouteInfo.getRouteTime() + "\",\""+ ptrRouteInfo.getCarTimeFromNetwork() + 
							"\",\"" + ptrRouteInfo.getSizeOfTrafficSamples() + "\",\"" + ptrRouteInfo.getGeodesicDistance() + "\",\"" + ptrRouteInfo.getTimeSlot() + "\"\r\n");
				}
			}
		}
		
		return bRet;
	}

	@Override
	public String getNeededCsvHeader() 
	{
		String strCsvHeader = "This matrix routing algorithm needs a csv file with following header: \r\n";
		strCsvHeader = strCsvHeader + "ID,ZONENR,x_coord,y_coord,x_100,y_100,X,Y";
		return strCsvHeader;
	}

	
}
