/*
 * Computes a travel matrix. For every time slot in the shared model, it sends one HTTP GET routing
 * request for each ordered pair of distinct points and stores each accepted result back into the
 * model. startMatrixRouting drives the loop: it joins a fixed begin part, per-pair waypoints, a
 * per-slot departure time and a per-request end part, and it calls the controller's current
 * algorithm before the request is sent and after the response is parsed. processThisRequest
 * fetches and parses the JSON, and processResponse copies distance, traffic time, traffic sample
 * count, per-country toll distances and link IDs into a MatrixRouteInfo. The controller receives
 * all progress and error logging and is polled for its cancel flag throughout.
 */
package com.velvorix.matrixrouting;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Implementation of normal routing via CalculateRoute request (without a special schema).
 * The routing currently uses NLP routing Get method. 
 */
public class MatrixModeNormalRoutingRequest extends MatrixMode {
			
	// request start url
	private String m_strUrlStart;
	
	/**
	 * Constructor of the class
	 */
	public MatrixModeNormalRoutingRequest() {			
		setMatrixModeName("Matrix via NLP Routing");		
		// Default URL start; setUrl can replace it, and getRequestBeginPart appends the JSON
		// endpoint name directly after it, so the value must end with "/".
		m_strUrlStart = "http://route.nlp.nokia.com/routing/6.2/";		
	}
	
	/**
	 * This method starts the routing process.	 
	 */
	@Override
	public boolean startMatrixRouting() throws UnsupportedEncodingException {
		
		m_ptrController.logWithTime("Start with MatrixRouting");
		
		String strRequestBegin = getRequestBeginPart();							
		
		// Ordered pairs without self-routes, repeated per slot: 2 slots and 4 points give 2 * (16
		// - 4) = 24 routes. This is the denominator for the progress percentage and the time
		// estimate.
		int iTotalRoutingCount = m_ptrModel.getTimeSlots().size()*(m_ptrModel.getMatrixPoints().size()*m_ptrModel.getMatrixPoints().size() -  m_ptrModel.getMatrixPoints().size());		
		long lCurrDuration = 0L; // Duration used for estimated time based on past duration
		
		// lCurrDuration lives outside this loop, so the time estimate averages over every slot
		// processed so far.
		for(int k=0; k < m_ptrModel.getTimeSlots().size(); k++) {
			String strTimeSlot = m_ptrModel.getTimeSlots().get(k);
			
			// The departure value is date + "T" + slot + zone, such as yyyy-mm-dd + "T" +
			// "08:00:00" + "+01:00". URL encoding turns ":" into %3A and "+" into %2B, so the zone
			// sign is not read as a space.
			String strDepatureTime = "&departure=" + URLEncoder.encode(m_ptrModel.getDate() + "T" + strTimeSlot + m_ptrModel.getTimeZone(),"UTF-8");
					
			// Collect all MatrixPair's which have to be processes		
			List<MatrixPair> listMatrixPairsToProcess = new ArrayList<MatrixPair>();
			// Builds n * (n - 1) pairs in row order, skipping i == j; with 3 points the order is
			// 0→1, 0→2, 1→0, 1→2, 2→0, 2→1.
			for(int i = 0;i < m_ptrModel.getMatrixPoints().size();i++) {
				for(int j = 0;j < m_ptrModel.getMatrixPoints().size();j++) {
					if(i != j) {					
						listMatrixPairsToProcess.add(new MatrixPair(m_ptrModel.getMatrixPoints().get(i),m_ptrModel.getMatrixPoints().get(j)));
					}
				}
			}		
			
			// Counts successful routes since the last progress log line; it is reset after each
			// log.
			int iCount = 0;
			// A pair is removed once response parsing and post-processing succeed, or when
			// pre-processing refuses it. Any other failure leaves it at the head of the list, so
			// the same pair is retried on the next pass with no retry limit; only cancellation
			// ends the loop in that case.
			while(listMatrixPairsToProcess.size()>0) {	
				
				// Cancellation is checked before each attempt, so a pair that keeps failing can
				// still be left by cancelling.
				if(m_ptrController.getCancelMatrixRouting()) {
					return false;
				}
	                                        
				long lStartTime = System.currentTimeMillis();
				
				String strRequestWayPoints = "";
				String strRequestEnd = getRequestEndPart();
				// The head of the list is always the pair in progress, because pairs are removed
				// only from index 0.
				MatrixPair ptrPairToProcess = listMatrixPairsToProcess.get(0);
											
				MatrixPoint ptrStartPoint = ptrPairToProcess.m_ptrStart;
				MatrixPoint ptrEndPoint = ptrPairToProcess.m_ptrDest;		                	
				MatrixRouteInfo ptrRouteInfo = new MatrixRouteInfo();
				
				// m_iRouteIdCount is increased only after a pair is stored, so failed attempts
				// reuse the same id. This method never resets it.
				String strRouteId = Integer.toString(m_iRouteIdCount);
				ptrRouteInfo.setRouteId(strRouteId);
				
				String strStartId = ptrStartPoint.getId();
				String strEndId = ptrEndPoint.getId();			
				
				// set the last used start and end id. Needed in case of exceptions
				m_ptrController.setLastUsedStartId(strStartId);
				// Stored before the request is sent so that the error logs in the catch blocks
				// below can name the pair.
				m_ptrController.setLastUsedEndId(strEndId);						
				
				boolean bPreProcess = m_ptrController.getCurrentAlgorithm().preProcessRouteOrPoints(ptrStartPoint, ptrEndPoint, ptrRouteInfo);
				// If the algorithm's pre-processing rejects the pair, no request is sent and the
				// pair is dropped in the else branch.
				if(bPreProcess) {
					// Prepare waypoints and create request					                
					strRequestWayPoints += "&waypoint0=" + URLEncoder.encode(ptrStartPoint.getYCoord_WGS84() + "," + ptrStartPoint.getXCoord_WGS84(),"UTF-8");
					// Each waypoint is written as Y then X, and the comma is URL-encoded to %2C.
					strRequestWayPoints += "&waypoint1=" + URLEncoder.encode(ptrEndPoint.getYCoord_WGS84() + "," + ptrEndPoint.getXCoord_WGS84(),"UTF-8");                   
					
					// Create the routing request		                
					String strRequest = strRequestBegin + strRequestWayPoints + strDepatureTime + strRequestEnd;					
					m_ptrController.setLastSendRequest(strRequest);								
					
					JsonNode ptrRootNode = null;		                 
					// Only the first request of a run is logged as an example, with credentials
					// masked; clearing the flag prevents one log line per pair.
					if (m_ptrController.getIsNewRun()) {
						m_ptrController.logWithTime("Example Request:");
						m_ptrController.logWithTime(hideCredentials(strRequest));
						m_ptrController.setNewRun(false);
					}							
					try {												
		    	        // A non-200 status returns null rather than throwing, and both that case
		    	        // and an exception leave ptrRootNode null. The pair then stays in the list
		    	        // and is retried.
		    	        ptrRootNode = processThisRequest(strRequest);
					}
					catch (Exception e) {
						ptrRootNode = null;
						m_ptrController.logWithTime("Error during matrix routing processing start id " + m_ptrController.getLastUsedStartId() + " and end id " + m_ptrController.getLastUsedEndId());								
						m_ptrController.logWithTime("Error message: " + e.getMessage(),true);	
						m_ptrController.logWithTime("3 Last request used: " + hideCredentials(m_ptrController.getLastSendRequest()),true);
					}									
					
					boolean bProcessResponse = false;
					try {
						if (ptrRootNode != null) {								
		    	        	// Process the response from the routing engine							
							bProcessResponse = processResponse(ptrRootNode, strStartId, strEndId, strTimeSlot, ptrRouteInfo);
							if(!bProcessResponse) {
								if (!m_ptrController.getCancelMatrixRouting()) {
									m_ptrController.logWithTime("Error processing route with IDs " + strStartId + " " + strEndId);
									m_ptrController.logWithTime("4 Last request used: " + hideCredentials(m_ptrController.getLastSendRequest()),true);
								}
							}
		                }
					}
					catch (Exception e) {
						m_ptrController.logWithTime("Error processing request with start id " + m_ptrController.getLastUsedStartId() + " and end id " + m_ptrController.getLastUsedEndId());								
						m_ptrController.logWithTime("Error message: " + e.getMessage(),true);			
						m_ptrController.logWithTime("5 Last request used: " + hideCredentials(m_ptrController.getLastSendRequest()),true);
					}
					
					// Post-processing runs only after a parsed response, and only its success adds
					// the route, advances the id and dequeues the pair.
					boolean bPostProcess = false;
					if(bProcessResponse) {
						bPostProcess = m_ptrController.getCurrentAlgorithm().postProcessRoute(ptrStartPoint, ptrEndPoint, ptrRouteInfo);
						if(!bPostProcess) {
							m_ptrController.logWithTime("Error post processing route with IDs " + strStartId + " " + strEndId );
						}
						if(bPostProcess) {
							m_ptrModel.addRouteInfoNode(ptrRouteInfo);																
							m_iRouteIdCount = m_iRouteIdCount + 1;
							iCount = iCount + 1;
							listMatrixPairsToProcess.remove(0);					
						}
					}
				}
				else {
					m_ptrController.logWithTime("Error pre processing route with IDs " + strStartId + " " + strEndId);
					listMatrixPairsToProcess.remove(0);
				}														
				
				long lEndTime = System.currentTimeMillis();
				// Failed and retried attempts also add to lCurrDuration, so retries lengthen the
				// average per-route time.
				lCurrDuration += (lEndTime - lStartTime);
				// With at most 100 points, a line is logged each time one point count of routes
				// has succeeded; with more points, a line is logged every 100 routes.
				if(m_ptrModel.getMatrixPoints().size() == iCount || iCount == 100) {					
					// Example: 6 of 24 routes gives (6 / 24.0) * 100 = 25 %.
					m_ptrController.logWithTime(((int)(((double)m_iRouteIdCount/iTotalRoutingCount)*100.)) + " % done. Processed route " + m_iRouteIdCount + "/" + iTotalRoutingCount);														
					if(m_iRouteIdCount > 0) {
						// End estimate is now plus remaining routes times the mean duration. With
						// 24 routes, 6 done and 30000 ms spent, the mean is 5000 ms and the
						// estimate is 18 * 5000 = 90000 ms ahead. The division is long division,
						// and the check above prevents division by zero.
						Date ptrDate = new Date(System.currentTimeMillis() + (iTotalRoutingCount-m_iRouteIdCount)*(lCurrDuration/m_iRouteIdCount));
						SimpleDateFormat ptrDateFormatter = new SimpleDateFormat("dd.MM. HH:mm");
						m_ptrController.logWithTime("Estimated end time: " + ptrDateFormatter.format(ptrDate));
					}
					iCount = 0;
				}					
			} // while
			
			
		} // for	
		// Reached only when every slot's list has emptied; a cancellation returns false earlier.
		return true;
	}
			
	/**
	 * Create the end part of the request string
	 */
	private String getRequestEndPart() {
		
		// A new generator is built on every call, and the method is called once per attempt, so
		// each request, including a retry, gets a new requestid.
		Random ptrRand = new Random();		
							
		String strRequestEnd = "&language=en_US";
		strRequestEnd += "&routeattributes=wp,sm,sc,sh,bb,lg,no";
		strRequestEnd += "&maneuverattributes=all";
		strRequestEnd += "&instructionformat=text";
		// With the model defaults this yields "fastestNow;car;traffic:enabled;".
		strRequestEnd += "&mode=" + m_ptrModel.getRouteMode() + ";" + m_ptrModel.getTransportType() + ";traffic:" + m_ptrModel.getTrafficMode() +";";							
		strRequestEnd += "&jsonAttributes=1";
		strRequestEnd += "&legattributes=all";
		strRequestEnd += "&requestid=" + Integer.toString(ptrRand.nextInt());
		
		return strRequestEnd;
	}
	
	/**
	 * Create the beginning of the request string
	 */
	private String getRequestBeginPart() {
		
				
		// The app_id parameter is added only when the controller returns a non-empty app id.
		String strRequestBegin = m_strUrlStart + "calculateroute.json?token=" + m_ptrController.getNlpToken() + (!"".equals(m_ptrController.getNlpAppIdToken()) ? "&app_id=" + m_ptrController.getNlpAppIdToken() : "");
		
		return strRequestBegin;
		
	}
	
	/**
	 * Masks the token and the app id inside a request so it can be logged
	 */
	private String hideCredentials(String strRequest) {
		// A null request is returned as null, so the logging calls also accept a missing last
		// request.
		if (strRequest == null) {
			return null;
		}
		String strResult = strRequest;
		String strToken = m_ptrController.getNlpToken();
		// Empty values are skipped because String.replace with an empty target inserts "***"
		// between every character. Each occurrence of a non-empty value is masked.
		if (strToken != null && strToken.length() > 0) {
			strResult = strResult.replace(strToken, "***");
		}
		String strAppId = m_ptrController.getNlpAppIdToken();
		if (strAppId != null && strAppId.length() > 0) {
			strResult = strResult.replace(strAppId, "***");
		}
		return strResult;
	}
	
	/**
	 * Sends the request to the NLP server. It uses HTTP GET for this
	 * @return Json tree of the response 
	 */
	private JsonNode processThisRequest(String strRequest) throws HttpException, IOException {
		
		// A new client is created for each request, so no connection state is shared between
		// pairs.
		HttpClient httpClient = new HttpClient();
		GetMethod ptrMethod = new GetMethod(strRequest);
		
		HttpMethodParams ptrParams = ptrMethod.getParams();
		// The library retries a failed send up to 3 times, and false means it does not retry a
		// request that was already fully sent.
		ptrParams.setParameter(HttpMethodParams.RETRY_HANDLER,new DefaultHttpMethodRetryHandler(3, false));
		// 30000 ms socket read timeout; a slow server makes executeMethod throw, and the caller
		// logs this and retries the pair.
		ptrParams.setParameter(HttpMethodParams.SO_TIMEOUT, new Integer(30000));                
		
		int iStatusCode = httpClient.executeMethod(ptrMethod);

		if (iStatusCode != HttpStatus.SC_OK) {
	        m_ptrController.logWithTime( "LBSP Routing Request Failed: Status " + iStatusCode + " - " + ptrMethod.getStatusLine());
	        m_ptrController.logWithTime(hideCredentials(strRequest));	        
	        ptrMethod.releaseConnection();
	        return null;
	    }		
			
		// Use Jackson mapper to convert JSON to Java
		ObjectMapper ptrObjectMapper = new ObjectMapper();
		// The body is read in full before releaseConnection, because the stream is no longer
		// usable after the release.
		JsonNode ptrRoot = ptrObjectMapper.readTree(ptrMethod.getResponseBodyAsStream());		
		ptrMethod.releaseConnection();		

		return ptrRoot;
	}
	
	/**
	 * Calculates the route characteristics based on the route
	 * @param ptrRootNode Json root of the response
	 * @param strStartId ID of the start point
	 * @param strEndId ID of the end point
	 * @return true if the route info was filled (size of traffic sample, route time, ...)
	 */
	private boolean processResponse(JsonNode ptrRootNode, String strStartId, String strEndId, String strTimeSlot, MatrixRouteInfo ptrRouteInfo) {
		
		boolean bRet = false;
		
		// Returning false on cancellation leaves ptrRouteInfo unfilled, so no partial route can be
		// stored.
		if(m_ptrController.getCancelMatrixRouting()) {
			return false;
		}

        if (ptrRootNode != null) {			        	
        	
        	double dDistance = 0.;
        	double dTrafficTime = 0.;
        	long lCurrentTrafficElementsCount = 0;
        	
        	// toll road distance
        	String tollInformation="";
        	
        	// findValue returns the first "summary" field found anywhere in the tree, and only the
        	// first "distance" and "trafficTime" under it are used.
        	JsonNode ptrSummaryNode = ptrRootNode.findValue("summary");
        	if(ptrSummaryNode != null) {
				List<String> listDistance = ptrSummaryNode.findValuesAsText("distance");
				List<String> listTrafficTime = ptrSummaryNode.findValuesAsText("trafficTime");
                if(listDistance!=null && listDistance.size()>0) {
                	dDistance = Double.parseDouble(listDistance.get(0));
                }
                if(listTrafficTime!=null && listTrafficTime.size()>0) {
                	dTrafficTime = Double.parseDouble(listTrafficTime.get(0));
                }
    		}
        	
        	// find toll road information inside summary by country
        	JsonNode ptrSummaryByCountryNode = ptrRootNode.findValue("summaryByCountry");
        	// Each element of summaryByCountry gets its own toll entry, which starts at 0.0.
        	if(ptrSummaryByCountryNode != null) {
        		Iterator<JsonNode> iter4toll = ptrSummaryByCountryNode.getElements();
        		if( iter4toll != null ) {
        			while (iter4toll.hasNext()) {
        				if(m_ptrController.getCancelMatrixRouting()) {
        					return false;
        				}
        				JsonNode ptrCurrCountryElement = iter4toll.next();
        				double tollRoadDistance = 0.0;
        				String tollCountry = null;
        				
        				// find the country name
                
                		JsonNode ptrCountry4TollRoad = ptrCurrCountryElement.get("country");
                		if( ptrCountry4TollRoad != null ) {
                			tollCountry = ptrCountry4TollRoad.getValueAsText();
                		}
                		
                		// find the flag tollroad
                		JsonNode ptrFlags4TollRoad = ptrCurrCountryElement.get("flags");
                		// A country element without flags, or with an empty flags list, adds
                		// nothing to tollInformation.
                		if( ptrFlags4TollRoad != null && ptrFlags4TollRoad.size() > 0 ) {
                			boolean tollroadFlag = false;
                			Iterator<JsonNode> iter4flag = ptrFlags4TollRoad.getElements();
                			if( iter4flag != null ) {
                				while( iter4flag.hasNext() ) {
                					JsonNode ptrCurrFlag = iter4flag.next();
                					// A substring match, so any flag text containing "tollroad"
                					// sets the flag.
                					if( ptrCurrFlag.getValueAsText().contains("tollroad") ) {
                						tollroadFlag = true;
                					}
                				}
                			}
                			if( tollroadFlag ) {
                				JsonNode ptrAdditionalData4Toll = ptrCurrCountryElement.get("additionalData");
                				if(ptrAdditionalData4Toll != null) {
                					Iterator<JsonNode> iterValue = ptrAdditionalData4Toll.getElements();
                					if( iterValue != null ) {
                						while (iterValue.hasNext()) {
                							JsonNode ptrCurrAdditionalElement4Toll = iterValue.next();                    				 
                							// If several TollRoadDistance keys are present, the
                							// last one wins, because the loop does not break.
                							if(ptrCurrAdditionalElement4Toll != null && ptrCurrAdditionalElement4Toll.get("key") != null && ptrCurrAdditionalElement4Toll.get("key").getTextValue().equalsIgnoreCase("TollRoadDistance")) {                    					 
					        						tollRoadDistance = Double.parseDouble(ptrCurrAdditionalElement4Toll.get("value").getTextValue());
                							}
                						}
                					}
                				}
                			}                			                				
                			// Entries are concatenated in response order, for example
                			// "A=1500.0;B=0.0;". A country that has flags but no tollroad flag is
                			// recorded with 0.0.
                			tollInformation += tollCountry + "=" + tollRoadDistance + ";";
                		}
        			}
        		}
        	}
        	
        	// find traffic sample information inside meta info
			JsonNode ptrMetaInfoNode = ptrRootNode.findValue("metaInfo");                
			if(ptrMetaInfoNode!=null) {
			// At first search the matching additional node
				JsonNode ptrAdditionalData = ptrMetaInfoNode.get("additionalData");
				if(ptrAdditionalData != null) {
					Iterator<JsonNode> iter = ptrAdditionalData.getElements();
					if(iter != null) {
						while (iter.hasNext()) {
							if(m_ptrController.getCancelMatrixRouting()) {
								return false;
							}
							JsonNode ptrCurrAdditionalElement = iter.next();                		
							// Only the first CurrentTrafficElementsCount entry is read; the count
							// stays 0 when it is absent.
							if(ptrCurrAdditionalElement != null && ptrCurrAdditionalElement.get("key") != null && ptrCurrAdditionalElement.get("key").getTextValue().equalsIgnoreCase("CurrentTrafficElementsCount")) {
								lCurrentTrafficElementsCount = Long.parseLong(ptrCurrAdditionalElement.get("value").getTextValue());
								break;
							}
						}
					}
				}                    
			}                
            
			// get all LinkID's sequentially
			List<String> listLinkIDs = new ArrayList<String>();	                	            
	        // findValues collects every "linkId" in the whole tree in document order.
	        List<JsonNode> listLinkIdNodes = ptrRootNode.findValues("linkId");		        
            for (JsonNode ptrJsNode : listLinkIdNodes) {
            	if(m_ptrController.getCancelMatrixRouting()) {
					return false;
				}
            	String strValue = ptrJsNode.getTextValue();    
            	// Strips only a leading "+", and the list keeps the first occurrence of each ID.
            	// For example, "+123", "-456", "123" become ["123", "-456"].
            	if(strValue.startsWith("+")) {
            		strValue = strValue.substring(1, strValue.length()); // remove leading + of the link id
            	}
            	if(!listLinkIDs.contains(strValue)) {
            		listLinkIDs.add(strValue);
            	}
            }
            
        	// A zero distance or zero traffic time, including a missing summary, makes the method
        	// return false, so the caller keeps the pair queued and retries it.
        	if(dDistance != 0 && dTrafficTime != 0) {            	
            	ptrRouteInfo.setFromID(strStartId);
            	ptrRouteInfo.setToID(strEndId);
            	ptrRouteInfo.setRouteTime(dTrafficTime);          
            	ptrRouteInfo.setRouteDistance(dDistance);
            	ptrRouteInfo.setSizeOfTrafficSamples(lCurrentTrafficElementsCount);	
            	ptrRouteInfo.setTimeSlot(strTimeSlot);
            	ptrRouteInfo.setRouteLinkIds(listLinkIDs);
            	ptrRouteInfo.setTollInformation(tollInformation);
            	
            	bRet = true;
            }
        }
        
        return bRet;
	} 
	
	/**
	 * Set the url part up to (including) the "/" before Json/xml
	 */
	@Override
	public void setUrl(String strUrl) {		
		// The stored value is used as-is when the next request begin part is built.
		m_strUrlStart=strUrl;
	}
	
	/**
	 * Get the url part up to (including) the "/" before Json/xml
	 */
	@Override
	public String getUrl() {		
		return m_strUrlStart;		
	}		
}
