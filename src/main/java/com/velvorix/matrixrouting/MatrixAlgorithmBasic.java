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

/**
 * MatrixAlgorithmBasic
 * Basic implementation of an algorithm to create a routing matrix. 
 * This implementation expects a csv file in a predefined order to parse the points
 * The header for this input file has to be the following:
 * ID,LAT,LON
 */
public class MatrixAlgorithmBasic extends MatrixAlgorithm 
{

	public MatrixAlgorithmBasic()
	{
		super();
		this.setAlgorithmName("Basic Matrix Routing");
	}
	
	
	@Override
	public boolean parseInputFile() throws Exception
	{
		boolean bRet = false;
		if(this.m_ptrController != null && this.m_ptrModel != null)
		{
			this.m_ptrController.logWithTime("Start parsing choosen file.");
			if(this.m_ptrModel.getInputFileName() != null && this.m_ptrModel.getInputFileName().length() > 0)
			{
				List<MatrixPoint> listMatrixPoints = new ArrayList<MatrixPoint>();
				
				// The path is a plain concatenation, so the input directory is expected to end
				// with a separator.
				try (BufferedReader ptrReader = new BufferedReader(new FileReader(this.m_ptrModel.getInputDirectory() + this.m_ptrModel.getInputFileName())))
				{
					String strLine = null;
					String[] straLineSplitted = null;
					while((strLine = ptrReader.readLine()) != null)
					{
						// Split on plain commas with no quote handling; a quoted field holding a
						// comma shifts every later column.
						straLineSplitted = strLine.split(",");
						
						String strFirstField = straLineSplitted[0];
						
						// Any row whose first field equals ID in any case is skipped, not only the
						// first line, and so is a blank line.
						if(!strFirstField.equalsIgnoreCase("ID") && strLine.trim().length() > 0)	// skip header and blank lines
						{
							MatrixPoint ptrPoint = new MatrixPoint();
							ptrPoint.setId(straLineSplitted[0]);
							// The column order is ID,LAT,LON, so column 1 is latitude and goes to
							// Y, column 2 is longitude and goes to X.
							ptrPoint.setYCoord_WGS84(Double.parseDouble(straLineSplitted[1]));
							ptrPoint.setXCoord_WGS84(Double.parseDouble(straLineSplitted[2]));
							listMatrixPoints.add(ptrPoint);
						}
					}
				}
				
				// The model list is replaced only after the whole file is read; a parse error
				// propagates and leaves the previous list in place.
				this.m_ptrModel.setMatrixPoints(listMatrixPoints);
				
				// True even when the file held only a header, which leaves an empty point list.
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
	public boolean preProcessRouteOrPoints(MatrixPoint ptrStartPoint, MatrixPoint ptrEndPoint, MatrixRouteInfo ptrRouteInfo) 
	{
		// add no additional filters, will use all created pairs for calculation!!
		// be sure you have a done a sensible filtering!!!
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

	
	/**
	 * saveRoutingInfoToOutputFile
	 * method will be called at the end of all calculations 
	 * will get list of routes, routing infos and expected results values
	 * will write in a predefined structure all calculated routes with result informations for each pair
	 * format for the new output file
	 * " "ROUTE_ID", "FROM_ID", "TO_ID", "ROUTING_TIME", "DISTANCE", "TOLL_INFORMATION", "TIME_SLOT", "LINK_IDS" "
	 * @return true if file is created and routes are saved in file
	 */
	@Override
	public boolean saveRoutingInfoToOutputFile() throws IOException 
	{
		boolean bRet = false;
		
		this.m_ptrController.logWithTime("Saving MatrixRouting results to output file...");
		
		String strInputFileName = this.m_ptrModel.getInputFileName();
		// The name is cut at the last dot only: data.v2.csv gives data.v2, while a name with no
		// dot is kept whole.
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
		
		// The result file is written next to the input file, in the input directory.
		String strOutputFilePath = this.m_ptrModel.getInputDirectory() + strOutputFileName;
		
		File ptrOutputFile = new File(strOutputFilePath);
		if(ptrOutputFile.exists())
		{
			// Deleting first makes sure each run writes a fresh file; the FileWriter would also
			// truncate it.
			ptrOutputFile.delete();
		}
		ptrOutputFile.createNewFile();
		
		try (Writer ptrWriter = new BufferedWriter(new FileWriter(ptrOutputFile)))
		{
			ptrWriter.write(" \"ROUTE_ID\", \"FROM_ID\", \"TO_ID\", \"ROUTING_TIME\", \"DISTANCE\", \"TOLL_INFORMATION\", \"TIME_SLOT\", \"LINK_IDS\" \r\n");
			
			List<MatrixRouteInfo> listRouteInfo = this.m_ptrModel.getRouteInfoList();
			if(listRouteInfo != null)
			{
				for(MatrixRouteInfo ptrRouteInfo : listRouteInfo)
				{
					// The result is true only when at least one route was written; an empty or
					// null list still produces a file that holds only the header line.
					bRet = true;
					
					String strLinkIDs = "";

					// build whole link string
					if(ptrRouteInfo.getRouteLinkIds() != null)
					{
						// Link IDs are joined with semicolons, so a route with links 11, 12 and 13
						// gives 11;12;13 in a single quoted field.
						for(int i = 0; i < ptrRouteInfo.getRouteLinkIds().size(); i++)
						{
							String strLinkID = ptrRouteInfo.getRouteLinkIds().get(i);
							if(strLinkIDs.length() > 0)
							{
								// not the first entry, add separator for this list
								strLinkIDs = strLinkIDs + ";";
							}
							strLinkIDs = strLinkIDs + strLinkID;
						}
					}
					// Values are wrapped in quotes without escaping, so a quote inside a value
					// breaks the row; lines end with CRLF.
					ptrWriter.write(" \"" + ptrRouteInfo.getRouteId() + "\",\"" + ptrRouteInfo.getFromID() + "\","
									+ "\"" + ptrRouteInfo.getToID() + "\",\"" + ptrRouteInfo.getRouteTime() + "\"," + 
									"\"" + ptrRouteInfo.getRouteDistance() + "\",\""+ ptrRouteInfo.getTollInformation() + 
									"\",\"" + ptrRouteInfo.getTimeSlot() + "\",\"" + strLinkIDs + "\"\r\n");
				}
			}
		}
		
		return bRet;
	}
	
	@Override
	public String getNeededCsvHeader() 
	{
		String strCsvHeader = "The basic matrix routing algorithm needs a csv file with following header: \r\n";
		strCsvHeader = strCsvHeader + "ID,LAT,LON";
		return strCsvHeader;
	}

	
}
