package com.velvorix.matrixrouting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class MatrixModeNLPCalculateMatrixThread extends Thread {	
	// the below lists are only accessed by the thread directly, in particular they do not need to have
	// thread save access methods. They are also not used by any of the methods directly called by other threads
	private List<String> m_listWithHttpUrls;
	/**
	 * These lists are consumed from the front by this thread, one entry per request.
	 */
	private List<String> m_listWithTimeslots;
	private List<MatrixPoint[]> m_listWithStartPointsPerTimeSlot;
	private List<MatrixPoint[]> m_listWithDestinationPointsPerTimeSlot;

	private volatile boolean m_bShouldStop;

	// the below values can be accessed by other threads so they are protected with synchronized usage
	// on m_ptrLock, as the strings themselves are replaced
	private final Object m_ptrLock = new Object();
	private String m_strLastSendRequest;
	private String m_strErrorString;
	
	private MatrixAlgorithm m_ptrCurrentAlgorithm;
	// the below list needs to be thread save!
	private List<MatrixRouteInfo> m_listFinishedRouteInfoNodes;
	private int m_iThreadId;
	private int m_iRouteIdCount;
	private boolean m_bErrorMessageIsNew;
	
	/**
	 * All four lists must have the same length, with matching entries at each index. This thread
	 * removes items from them as it works.
	 */
	public MatrixModeNLPCalculateMatrixThread(int iThreadId, int iRouteStartIdCount, List<String> listWithHttpUrls,
			List<String> listWithTimeslots, List<MatrixPoint[]> listWithStartPointsPerTimeSlot, 
			List<MatrixPoint[]> listWithDestinationPointsPerTimeSlot, MatrixAlgorithm ptrCurrentAlgorithm){
		this.m_iThreadId = iThreadId;
		this.m_iRouteIdCount = iRouteStartIdCount;

		this.m_listWithHttpUrls = listWithHttpUrls;
		this.m_listWithTimeslots = listWithTimeslots;
		this.m_listWithStartPointsPerTimeSlot = listWithStartPointsPerTimeSlot;
		this.m_listWithDestinationPointsPerTimeSlot = listWithDestinationPointsPerTimeSlot;
		this.m_ptrCurrentAlgorithm = ptrCurrentAlgorithm;

		this.m_listFinishedRouteInfoNodes = new ArrayList<MatrixRouteInfo>();

		this.m_bShouldStop = false;
		this.m_strLastSendRequest = "";
		this.m_strErrorString = "";
		m_bErrorMessageIsNew = false;
	}
	
	// the thread needs to process now all info in the member variables
	// the points are grouped together for each timeslot
	public void run() {
		startMatrixRouting();
	}

	public boolean startMatrixRouting(){
		boolean bRet = true;
		// Work is taken from the head of the parallel lists, and the head is dropped after each
		// attempt; a failed one is reported through the error message. The loop ends when the URL
		// list is empty or the stop flag is seen, and in the stop case it returns false.
		while(m_listWithHttpUrls.size() > 0){
			if(m_bShouldStop)
				return false;
			String strRequest = m_listWithHttpUrls.get(0);
			// the corresponding timeslot to this url
			String strTimeSlot = m_listWithTimeslots.get(0);
			
			this.setLastSendRequest(strRequest);

			JsonNode ptrRootNode = null;
			List<MatrixRouteInfo> listRoutes = new ArrayList<MatrixRouteInfo>();
			// process this request now
			try{
				ptrRootNode = processThisRequest(strRequest);
			}
			catch(Exception e){
				ptrRootNode = null;
				String strErrorString = "Error during matrix routing processing request URL:\r\n";
				strErrorString += "3 Last request used: "+getLastSendRequest()+"\r\n";
				strErrorString += "Error message: "+e.getMessage()+"\r\n";
				strErrorString += "ThreadID: "+m_iThreadId+"\r\n";
				setErrorMessage(strErrorString);
			}

			// process it, from all start and stoppoints..
			boolean bProcessResponse = false;
			try {
				if(ptrRootNode != null){
					bProcessResponse = processResponse(ptrRootNode, strTimeSlot, 
							m_listWithStartPointsPerTimeSlot.get(0), m_listWithDestinationPointsPerTimeSlot.get(0),
							listRoutes);
					// A false result caused by a stop request is not reported as an error.
					if(!bProcessResponse && !m_bShouldStop){
						String strErrorString = "Error processing response from request: \r\n";
						strErrorString += "4 Last request used: "+getLastSendRequest()+"\r\n";
						strErrorString += "Response: "+ptrRootNode.getTextValue()+"\r\n";
						strErrorString += "ThreadID: "+m_iThreadId+"\r\n";
						setErrorMessage(strErrorString);
					}
				}
			}
			catch (Exception e) {
				String strErrorString = "Error processing response from request: \r\n";
				strErrorString += "5 Last request used: "+getLastSendRequest()+"\r\n";
				strErrorString += "Error message: "+e.getMessage()+"\r\n";
				strErrorString += "ThreadID: "+m_iThreadId+"\r\n";
				setErrorMessage(strErrorString);
			}

			boolean bPostProcess = false;
			if(bProcessResponse){
				for(int r = 0; r < listRoutes.size(); r++){
					MatrixRouteInfo ptrRouteInfo = listRoutes.get(r);
					MatrixPoint ptrFromPoint = null;
					MatrixPoint ptrToPoint = null;

					// we need to find the ids now in the current point arrays..
					for(int iGet = 0; iGet < m_listWithStartPointsPerTimeSlot.get(0).length; iGet++){
						MatrixPoint ptrTmp = m_listWithStartPointsPerTimeSlot.get(0)[iGet];
						if(ptrTmp.getId() == ptrRouteInfo.getFromID()){
							ptrFromPoint = ptrTmp;
							break;
						}
					}

					// the TO point
					for(int iGet = 0; iGet < m_listWithDestinationPointsPerTimeSlot.get(0).length; iGet++){
						MatrixPoint ptrTmp = m_listWithDestinationPointsPerTimeSlot.get(0)[iGet];
						if(ptrTmp.getId() == ptrRouteInfo.getToID()){
							ptrToPoint = ptrTmp;
							break;
						}
					}

					// Only routes accepted by the algorithm reach the shared finished list. Each
					// rejection overwrites the previous error message instead of adding to it.
					bPostProcess = m_ptrCurrentAlgorithm.postProcessRoute(
							ptrFromPoint, ptrToPoint, ptrRouteInfo);
					if(!bPostProcess){
						if(ptrFromPoint != null && ptrToPoint != null){
							String strErrorString = "Error post processing route with IDs " + ptrFromPoint.getId() + " "
							+ ptrToPoint.getId() + "\r\n";
							setErrorMessage(strErrorString);
						}
						else{
							String strErrorString = "Error post processing route with ID " + ptrRouteInfo.getRouteId() + "\r\n";
							setErrorMessage(strErrorString);
						}
					}

					if(bPostProcess){
						// only successfully post processed routes are added
						this.addRouteInfoNode(ptrRouteInfo);
					}
				}
			}

			// this also should remove the first element each time..
			m_listWithHttpUrls.remove(0);
			m_listWithTimeslots.remove(0);
			m_listWithStartPointsPerTimeSlot.remove(0);
			m_listWithDestinationPointsPerTimeSlot.remove(0);
		}

		return bRet;
	}

	private JsonNode processThisRequest(String strRequest) throws HttpException, IOException {
		// Create an instance of HttpClient.
		HttpClient httpClient = new HttpClient();
		// Create a method instance.
		GetMethod ptrMethod = new GetMethod(strRequest);

		// Provide custom retry handler is necessary
		HttpMethodParams ptrParams = ptrMethod.getParams();
		// The request is retried up to 3 times, and never after the request body has already been
		// sent. The socket read timeout is 30000 ms, which is 30 seconds.
		ptrParams.setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));
		ptrParams.setParameter(HttpMethodParams.SO_TIMEOUT, Integer.valueOf(30000));

		// Execute the method.
		int iStatusCode = httpClient.executeMethod(ptrMethod);

		// Any status other than 200 records an error and returns null, and the caller treats that
		// the same as an empty response. The connection is released on both paths before
		// returning.
		if (iStatusCode != HttpStatus.SC_OK) {
			String strErrorString = "NLP Routing Request of ThreadID "+m_iThreadId+" failed: Status "+iStatusCode+" - " + ptrMethod.getStatusLine();
			strErrorString += strRequest;
			setErrorMessage(strErrorString);

			ptrMethod.releaseConnection();
			return null;
		}

		// Read and process the response body.                
		ObjectMapper ptrObjectMapper = new ObjectMapper();
		JsonNode ptrRoot = ptrObjectMapper.readTree(ptrMethod.getResponseBodyAsStream());

		// Release the connection.
		ptrMethod.releaseConnection();           

		return ptrRoot;		
	}
	
	/**
	 * Parses one matrix response into route infos appended to listRoutes. It returns false when
	 * stopped or when any entry has an out-of-range index. Entries without StartIndex,
	 * DestinationIndex or Route are skipped silently.
	 */
	private boolean processResponse(JsonNode ptrRootNode, String strTimeSlot,
			MatrixPoint[] aStartPoints, MatrixPoint[] aDestinationPoints, List<MatrixRouteInfo> listRoutes){
		boolean bRet = true;

		// The stop flag is checked before parsing and inside each element loop, so a cancel takes
		// effect between JSON elements.
		if(m_bShouldStop){
			return false;
		}

		if(ptrRootNode != null) {
			long lCurrentTrafficElementsCount = 0;

			JsonNode ptrMetaInfoNode = ptrRootNode.findValue("MetaInfo");
			if(ptrMetaInfoNode != null){
				JsonNode ptrAdditionalData = ptrMetaInfoNode.get("AdditionalData");
				if(ptrAdditionalData != null){
					Iterator<JsonNode> iter = ptrAdditionalData.getElements();
					if(iter != null){
						while (iter.hasNext()){
							if(m_bShouldStop){
								return false;
							}

							JsonNode ptrCurrAdditionalElement = iter.next();
							// Process the additional MetaInfo data
							if(ptrCurrAdditionalElement != null){
								JsonNode ptrAdditionalDataKey = ptrCurrAdditionalElement.get("key");
								// Only the first CurrentTrafficElementsCount entry is used,
								// matched case-insensitively. When the key is absent, every route
								// of this response reports 0 samples.
								if(ptrAdditionalDataKey != null && ptrAdditionalDataKey.getTextValue().equalsIgnoreCase("CurrentTrafficElementsCount")){
									lCurrentTrafficElementsCount = Long.parseLong(ptrCurrAdditionalElement.get("value").getTextValue());
									break;
								}
							}
						}
					}
				}
			}


			// now we can read the matrix entries
			JsonNode ptrMatrixEntryNode = ptrRootNode.findValue("MatrixEntry");
			if(ptrMatrixEntryNode != null){
				Iterator<JsonNode> iter = ptrMatrixEntryNode.getElements();
				if(iter != null){
					while (iter.hasNext()){
						if(m_bShouldStop){
							return false;
						}

						JsonNode ptrCurrMatrixEntryElement = iter.next();

						// For all Matrix entries, get the start, end and route info:
						// first get start and end index and convert it into the start and endId
						// it should be always the correct index, but just in case check it!
						if(ptrCurrMatrixEntryElement != null){
							// StartIndex and DestinationIndex
							if(ptrCurrMatrixEntryElement.get("StartIndex") != null && ptrCurrMatrixEntryElement.get("DestinationIndex") != null 
									&& ptrCurrMatrixEntryElement.get("Route") != null){
								// now Id and time
								int iStartIndex = Integer.parseInt(ptrCurrMatrixEntryElement.get("StartIndex").getValueAsText());
								int iDestinationIndex = Integer.parseInt(ptrCurrMatrixEntryElement.get("DestinationIndex").getValueAsText());
								// now the route info
								String strStartId = "";
								String strEndId = "";
								// Indices from the response refer to positions in this timeslot's
								// point arrays. An index that is too large leaves both ids as
								// empty strings, marks the whole response as failed, and still
								// adds the entry to the list.
								if(iStartIndex < aStartPoints.length && iDestinationIndex < aDestinationPoints.length){
									// id are now correct..
									strStartId = aStartPoints[iStartIndex].getId();
									strEndId = aDestinationPoints[iDestinationIndex].getId();
								}
								else{
									// TODO: Error, something goes wrong
									bRet = false;
								}

								// read distance and time now..
								double dDistance = 0;
								double dBaseTime = 0;
								JsonNode ptrCurrRouteNode = ptrCurrMatrixEntryElement.get("Route");
								JsonNode ptrDistance = ptrCurrRouteNode.findValue("Distance");
								JsonNode ptrBaseTime = ptrCurrRouteNode.findValue("BaseTime");

								// Distance and base time are taken only when both are present;
								// otherwise both stay 0. Either value may sit anywhere below the
								// Route node because findValue searches the subtree.
								if(ptrDistance != null && ptrBaseTime != null){
									dDistance = Double.parseDouble(ptrDistance.getValueAsText());
									dBaseTime = Double.parseDouble(ptrBaseTime.getValueAsText());
								}


								MatrixRouteInfo ptrRouteInfo = new MatrixRouteInfo();
								ptrRouteInfo.setFromID(strStartId);
								ptrRouteInfo.setToID(strEndId);
								ptrRouteInfo.setRouteTime(dBaseTime);
								ptrRouteInfo.setRouteDistance(dDistance);
								ptrRouteInfo.setSizeOfTrafficSamples(lCurrentTrafficElementsCount); 
								ptrRouteInfo.setTimeSlot(strTimeSlot);
								ptrRouteInfo.setRouteLinkIds(null);

								// The route id is the thread id followed by the running counter as
								// decimal text, so thread 3 with counter 12 gives "312". The
								// counter starts at the value given to the constructor and grows
								// by one for every parsed entry, including entries whose route
								// later fails post-processing.
								ptrRouteInfo.setRouteId(Integer.toString(m_iThreadId)+Integer.toString(m_iRouteIdCount));
								m_iRouteIdCount++;

								// add it to the routes of this response
								listRoutes.add(ptrRouteInfo);
							}
						}	
					}

				}
			}
		}

		return bRet;
	}

	private void addRouteInfoNode(MatrixRouteInfo ptrRouteInfo) {
		// This list is shared with other threads through the getters below, so every access to it
		// locks on the list itself.
		synchronized (m_listFinishedRouteInfoNodes) {
			m_listFinishedRouteInfoNodes.add(ptrRouteInfo);
		}
	}
	
	public int getFinishedRouteCount(){
		synchronized (m_listFinishedRouteInfoNodes) {
			return m_listFinishedRouteInfoNodes.size();
		}
	}
	
	public List<MatrixRouteInfo> getFinishedRoutes(){
		synchronized (m_listFinishedRouteInfoNodes) {
			return m_listFinishedRouteInfoNodes;
		}
	}
	
	/**
	 * This only sets a flag. The worker loop and the parsers poll it between steps, so a request
	 * already being sent still runs to completion.
	 */
	public void setCancelMatrixRouting(boolean bShouldStop){
		m_bShouldStop = bShouldStop;
	}
	
	private void setLastSendRequest(String strRequest){
		synchronized (m_ptrLock) {
			m_strLastSendRequest = strRequest;
		}
	}
	
	public String getLastSendRequest(){
		synchronized (m_ptrLock) {
			return m_strLastSendRequest;
		}
	}
	
	public String getErrorMessage(){
		synchronized (m_ptrLock) {
			return m_strErrorString;
		}
	}
	
	/**
	 * Every new message replaces the previous one and marks it as new. clearErrorMessage only
	 * resets the flag and keeps the text.
	 */
	public void setErrorMessage(String strErrorMessage){
		synchronized (m_ptrLock) {
			m_strErrorString = strErrorMessage;
			m_bErrorMessageIsNew = true;
		}
	}
	
	public void clearErrorMessage(){
		synchronized (m_ptrLock) {
			m_bErrorMessageIsNew = false;
		}
	}
	
	public boolean getIsErrorMessageNew(){
		synchronized (m_ptrLock) {
			return m_bErrorMessageIsNew;
		}
	}
}
