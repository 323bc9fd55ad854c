/*
 * Builds matrix-routing HTTP GET URLs for every time slot and every pairing of start-point and
 * destination-point blocks, then spreads them over worker threads and polls those threads until
 * they finish. createHttpRequests fills four parallel lists in which one index holds a URL, its
 * time slot, and the start and destination arrays it encodes. startMatrixRouting slices all four
 * lists the same way, so each thread gets inputs that line up. The controller's cancel flag is
 * passed to the workers on every poll, and finished routes are copied into the model only when the
 * run was not cancelled.
 */
package com.velvorix.matrixrouting;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MatrixModeNLPRoutingRequest extends MatrixMode {
	private String m_strUrlStart;
    
    /**
     * Parallel lists: entry n of each belongs to the same request. They are appended together in
     * createHttpRequests and must stay the same length.
     */
    private List<String> m_listWithAllHttpUrls;
    private List<String> m_listWithAllTimeslots;
    private List<MatrixPoint[]> m_listWithStartPointsPerTimeSlot;
    private List<MatrixPoint[]> m_listWithDestinationPointsPerTimeSlot;
    
    /**
     * Length in chars of the longest stored URL. startMatrixRouting doubles it to log a byte
     * count, two bytes per Java char.
     */
    private int m_iLongestHttpRequestLength;
    
    public MatrixModeNLPRoutingRequest() {
        super();
        setMatrixModeName("Matrix via NLP MatrixRouting");
        // Default base URL. getRequestBeginPart appends "calculatematrix.json" directly after it,
        // so a value passed to setUrl needs its own trailing slash.
        m_strUrlStart = "http://matrix-api.example/routing/6.2/";
        m_listWithAllHttpUrls = new ArrayList<String>();
        m_listWithAllTimeslots = new ArrayList<String>();
        m_listWithStartPointsPerTimeSlot = new ArrayList<MatrixPoint[]>();
        m_listWithDestinationPointsPerTimeSlot = new ArrayList<MatrixPoint[]>();
        m_iLongestHttpRequestLength = 0;
    }
    
    @Override
    public boolean startMatrixRouting() throws UnsupportedEncodingException {
        boolean bRet = true;
        m_ptrController.logWithTime("Start with MatrixRouting");
        // Clearing first makes the four lists and the longest-length counter reflect only this
        // run; without it, requests from an earlier run would be handed to the threads again.
        clearPreviousResults();
        
        // Threads start only if createHttpRequests returns true. A false result, from cancellation
        // or from the length check, skips the whole calculation.
        bRet = createHttpRequests();
        if(bRet) {
            // Logs only the thread's toString, not the throwable. A thread that ends this way is
            // no longer alive, so the polling loop stops waiting for it.
            Thread.UncaughtExceptionHandler exceptionCatcher = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    m_ptrController.logWithTime("Exception in matrix calculation thread: " + t.toString());
                }
            };
            m_ptrController.logWithTime("Info: longest HTTP request that will be processed has " + (2*m_iLongestHttpRequestLength) + "Bytes"); 
            
            List<MatrixModeNLPCalculateMatrixThread> listThreads = new ArrayList<MatrixModeNLPCalculateMatrixThread>();
            
            boolean bCalculationFinisched;
            int iRoutesAlreadyCalculated;
            int iLastRouteAlreadyCalculated;
            long lCurrDuration = 0;
            
            // Expected route count for progress: every point to every point in each time slot. For
            // example, 2 slots and 30 points give 2*30*30 = 1800.
            int iTotalRoutingCount = 
              m_ptrModel.getTimeSlots().size() * 
             (m_ptrModel.getMatrixPoints().size() * m_ptrModel.getMatrixPoints().size());
            
            // Example split: 10 URLs over 4 threads give 2 per thread and a rest of 2. Thread i
            // takes indices 2i and 2i+1, and the last thread also takes 8 and 9.
            int iRest = m_listWithAllHttpUrls.size() % m_iNumberOfThreads;
            int iCountHttpRequestsPerThread = m_listWithAllHttpUrls.size() / m_iNumberOfThreads;
            int iCountThreads = m_iNumberOfThreads;
            // With fewer URLs than threads, e.g. 3 URLs and 8 threads, the per-thread count is 0
            // and only 3 threads are created. Each regular chunk is then empty, and the last
            // thread (i = 2) takes indices 0 to 2 through the rest loop.
            if(iCountHttpRequestsPerThread == 0 && iRest > iCountHttpRequestsPerThread) {
            	iCountThreads = iRest;
            	m_ptrController.logWithTime("Reduced number of Threads to :" + iCountThreads + 
            			" cause HTTP request count is lower than given Thread count.");
            }
            
            //create thread and start them
            long lStartTime = System.currentTimeMillis();
            for(int i = 0; i < iCountThreads; ++i) {
            	List<String> listWithHttpRequestsForThread = new ArrayList<String>();
            	for(int k = 0; k < iCountHttpRequestsPerThread; ++k) {
            		listWithHttpRequestsForThread.add(m_listWithAllHttpUrls.get(i*iCountHttpRequestsPerThread + k));
            	}
            	if(i == iCountThreads-1) {
            		//last thread
            		for(int k = 0; k < iRest; ++k) {
                		// Because i is the final thread here, (i+1)*count is the first index after
                		// the last full chunk.
                		listWithHttpRequestsForThread.add(m_listWithAllHttpUrls.get((i+1)*iCountHttpRequestsPerThread + k));
                	}
            	}
            	
            	// The same slicing is repeated for all four lists, so a thread's n-th URL, time
            	// slot, start array and destination array still match.
            	List<String> listWithTimeSlotsForThread = new ArrayList<String>();
            	for(int k = 0; k < iCountHttpRequestsPerThread; ++k) {
            		listWithTimeSlotsForThread.add(m_listWithAllTimeslots.get(i*iCountHttpRequestsPerThread + k));
            	}
            	if(i == iCountThreads-1) {
            		//last thread
            		for(int k = 0; k < iRest; ++k) {
            			listWithTimeSlotsForThread.add(m_listWithAllTimeslots.get((i+1)*iCountHttpRequestsPerThread + k));
                	}
            	}
            	
            	List<MatrixPoint[]> listWithStartPointsPerTimeSlotForThread = new ArrayList<MatrixPoint[]>();
            	for(int k = 0; k < iCountHttpRequestsPerThread; ++k) {
            		listWithStartPointsPerTimeSlotForThread.add(m_listWithStartPointsPerTimeSlot.get(i*iCountHttpRequestsPerThread + k));
            	}
            	if(i == iCountThreads-1) {
            		//last thread
            		for(int k = 0; k < iRest; ++k) {
            			listWithStartPointsPerTimeSlotForThread.add(m_listWithStartPointsPerTimeSlot.get((i+1)*iCountHttpRequestsPerThread + k));
                	}
            	}
            	
            	List<MatrixPoint[]> listWithDestinationPointsPerTimeSlotForThread = new ArrayList<MatrixPoint[]>();
            	for(int k = 0; k < iCountHttpRequestsPerThread; ++k) {
            		listWithDestinationPointsPerTimeSlotForThread.add(m_listWithDestinationPointsPerTimeSlot.get(i*iCountHttpRequestsPerThread + k));
            	}
            	if(i == iCountThreads-1) {
            		//last thread
            		for(int k = 0; k < iRest; ++k) {
            			listWithDestinationPointsPerTimeSlotForThread.add(m_listWithDestinationPointsPerTimeSlot.get((i+1)*iCountHttpRequestsPerThread + k));
            		}
            	}
            	
            	MatrixModeNLPCalculateMatrixThread ptrThread = 
            		new MatrixModeNLPCalculateMatrixThread(i, 
            				m_iRouteIdCount,
            				listWithHttpRequestsForThread,
                            listWithTimeSlotsForThread,
                            listWithStartPointsPerTimeSlotForThread,
                            listWithDestinationPointsPerTimeSlotForThread,
                            m_ptrController.getCurrentAlgorithm());
            	ptrThread.setUncaughtExceptionHandler(exceptionCatcher);
            	listThreads.add(ptrThread);
            	ptrThread.start();
            }
            //End create thread and start them - all threads are running
            bCalculationFinisched = false;
            iRoutesAlreadyCalculated = 0;
            iLastRouteAlreadyCalculated = 0;
            boolean bShowedCancelMessage = false;
            // Polls every 500 ms. Each pass re-sums the finished counts of all threads from zero
            // and starts by assuming every thread is done.
            while(bCalculationFinisched == false) {
                bCalculationFinisched = true;
                iRoutesAlreadyCalculated = 0;
                for(MatrixModeNLPCalculateMatrixThread ptrThread : listThreads) {
                	if(bShowedCancelMessage==false && m_ptrController.getCancelMatrixRouting() == true) {
                    	m_ptrController.logWithTime("Please wait until all threads are stopped.");
                    	bShowedCancelMessage = true;
                    }
                	// Forwarded on every pass so that workers see a cancel request set after they
                	// started.
                	ptrThread.setCancelMatrixRouting(m_ptrController.getCancelMatrixRouting());
                	// Logs one sample URL per run, taken from the first thread that has sent
                	// something, then clears the new-run flag so later passes and threads skip it.
                	if(m_ptrController.getIsNewRun() == true && ptrThread.getLastSendRequest().equals("") == false) {
                		m_ptrController.logWithTime("Example Request:");
                		m_ptrController.logWithTime(ptrThread.getLastSendRequest());
                		m_ptrController.setNewRun(false);
                	}
                	// Once cancel is set, liveness and route counts are not checked, so
                	// bCalculationFinisched stays true and the loop ends after that pass.
                	if(m_ptrController.getCancelMatrixRouting() == false){
                		if(ptrThread.getIsErrorMessageNew()) {
                            m_ptrController.logWithTime(ptrThread.getErrorMessage());
                            ptrThread.clearErrorMessage();
                        }
                        if(ptrThread.isAlive() == true) {
                            bCalculationFinisched = false;
                        }
                        iRoutesAlreadyCalculated += ptrThread.getFinishedRouteCount();
                	}
                }
                long lEndTime = System.currentTimeMillis();
                lCurrDuration = lEndTime - lStartTime;
                // Progress is logged only when the count changed and equals the start-point block
                // size, is a multiple of 10, or equals the total. For example, 250 of 1800 logs 13
                // % (truncated by the int cast).
                if((iRoutesAlreadyCalculated != iLastRouteAlreadyCalculated) && 
                   ((iRoutesAlreadyCalculated == m_iNbrOfStartPoints ||
                     iRoutesAlreadyCalculated%10 == 0 ||
                     iRoutesAlreadyCalculated == iTotalRoutingCount))) 
                {
                    m_ptrController.logWithTime((int)(((iRoutesAlreadyCalculated/(double)iTotalRoutingCount)*100)) + 
                                                " % done. Processed route " + iRoutesAlreadyCalculated + "/" + iTotalRoutingCount);
                    if(iRoutesAlreadyCalculated > 0) {
                        // The end time is extrapolated from the mean time per route so far. For
                        // example, 250 routes in 50000 ms average 200 ms, so the remaining 1550
                        // routes put the end 310000 ms ahead. The average uses long division and
                        // is truncated to whole ms; the guard above keeps the divisor non-zero.
                        Date ptrDate = new Date(System.currentTimeMillis() + 
                          ((iTotalRoutingCount - iRoutesAlreadyCalculated)*(lCurrDuration/iRoutesAlreadyCalculated)));
                        SimpleDateFormat ptrDateFormatter = new SimpleDateFormat("dd.MM. HH:mm");
                        m_ptrController.logWithTime("Estimated end time: " + ptrDateFormatter.format(ptrDate));
                    }
                }
                // Remembered so the same count is not logged again on the next pass.
                iLastRouteAlreadyCalculated = iRoutesAlreadyCalculated;
                try {
                    Thread.sleep(500);
                } catch(InterruptedException e) {}
            }
            
            //Finished with calculating all routes... 
            if(m_ptrController.getCancelMatrixRouting() == false) {
            	//add calculated routes to MatrixModel
            	for(MatrixModeNLPCalculateMatrixThread ptrThread : listThreads) {
                	// Null and empty result lists are skipped; routes are added in thread order.
                	List<MatrixRouteInfo> listFinishedRoutes = ptrThread.getFinishedRoutes();
                	if(listFinishedRoutes != null && listFinishedRoutes.size() > 0) {
                		for(MatrixRouteInfo ptrRouteInfo : listFinishedRoutes) {
	                        m_ptrModel.addRouteInfoNode(ptrRouteInfo);
	                    }
                	}
                }
            }
        }
        // Cancellation overrides the build result, so a cancelled run always returns false.
        return (m_ptrController.getCancelMatrixRouting()==true ? false : bRet);
    }
    
    /**
     * Called at the start of each run, and public so callers can also reset the lists.
     */
    public void clearPreviousResults() {
        m_listWithAllHttpUrls.clear();
        m_listWithAllTimeslots.clear();
        m_listWithStartPointsPerTimeSlot.clear();
        m_listWithDestinationPointsPerTimeSlot.clear();
        m_iLongestHttpRequestLength = 0;
    }
    
    private boolean createHttpRequests() throws UnsupportedEncodingException {
        boolean bRet = false;
        m_ptrController.logWithTime("Start creating HTTP requests.");
        
        //Create list with correct startpoints and destinationpoints
        int iCountMatrixPoints = m_ptrModel.getMatrixPoints().size();
        // Paired by index: entry n of each list is one start block and one destination block that
        // go into the same request.
        List<MatrixPoint[]> listStartPoints = new ArrayList<MatrixPoint[]>();
        List<MatrixPoint[]> listDestinationPoints = new ArrayList<MatrixPoint[]>();
        if(m_iNbrOfStartPoints > iCountMatrixPoints) {
        	m_ptrController.logWithTime("INFO: Your Nr of Startpoints are greater than actual Matrix Points (" +
        	                            iCountMatrixPoints + ") - Nr of Startpoints will be reduced.");
        }
        if(m_iNbrOfDestinationPoints > iCountMatrixPoints) {
        	m_ptrController.logWithTime("INFO: Your Nr of Destinationpoints are greater than actual Matrix Points (" +
                    					iCountMatrixPoints + ") - Nr of Destinationpoints will be reduced.");
        }
        // Walks the points in blocks, pairing every destination block with each start block. For
        // example, 5 points with block sizes 2 and 3 give start blocks [0,1], [2,3], [4] and
        // destination blocks [0..2], [3,4], which makes 6 pairs. Math.min shortens the final
        // block.
        for(int j=0; j < m_ptrModel.getMatrixPoints().size(); j=(j+m_iNbrOfStartPoints)) {
        	int iDimensionStartPoints = Math.min(m_iNbrOfStartPoints, iCountMatrixPoints-j);
            MatrixPoint[] aStartPoints = new MatrixPoint[iDimensionStartPoints];
            for(int k = 0; k < iDimensionStartPoints; ++k) {
                aStartPoints[k] = m_ptrModel.getMatrixPoints().get(k+j);
            }

            for(int i=0; i < iCountMatrixPoints; i=(i+m_iNbrOfDestinationPoints)){
                // Cancellation returns false at once and leaves the request lists as they are.
                if(m_ptrController.getCancelMatrixRouting() == true) {
                    return false;
                }
                int iDimensionDestinationPoints = Math.min(m_iNbrOfDestinationPoints, iCountMatrixPoints-i);
                MatrixPoint[] aDestPoints = new MatrixPoint[iDimensionDestinationPoints];
                for(int k = 0; k < iDimensionDestinationPoints; ++k) {
                    aDestPoints[k] = m_ptrModel.getMatrixPoints().get(k+i);
                }
                // The same aStartPoints array object is added once for each destination block.
                listStartPoints.add(aStartPoints);
                listDestinationPoints.add(aDestPoints);
            }
        }
        //End create list with correct startpoints and destinationpoints
        
        //Generate HTTP requests for every timeslot with different startpoints and destinationpoints
        for (int k = 0; k < m_ptrModel.getTimeSlots().size(); ++k) {
            String strTimeSlot = m_ptrModel.getTimeSlots().get(k);
            // Built once per time slot from the model date, "T", the slot and the time zone,
            // URL-encoded as UTF-8, and then appended to every request of that slot.
            String strDepatureTime = "&departure=" +
              URLEncoder.encode(m_ptrModel.getDate() +
                                "T" +
                                strTimeSlot + m_ptrModel.getTimeZone(), "UTF-8");

            // Requests are stored time slot first, so with P pairs the request for slot k and pair
            // i lands at index k*P + i.
            for(int i = 0; i < listStartPoints.size(); ++i) {
            	if(m_ptrController.getCancelMatrixRouting() == true) {
                    return false;
                }
            	
            	String strHttpRequest = getRequestBeginPart();
                MatrixPoint[] aStartPoints = listStartPoints.get(i);
                MatrixPoint[] aDestPoints = listDestinationPoints.get(i);
                
                for(int iCountStartPoints = 0; iCountStartPoints < aStartPoints.length; ++iCountStartPoints){
                    // Each point is sent as "Y,X" in WGS84 and numbered from 0 within the request.
                    strHttpRequest += "&start" + iCountStartPoints + "=" +
                    				  URLEncoder.encode(aStartPoints[iCountStartPoints].getYCoord_WGS84()
                                                       + "," + aStartPoints[iCountStartPoints].getXCoord_WGS84(), "UTF-8" );
                }
                
                for(int iCountDestinationPoints = 0; iCountDestinationPoints < aDestPoints.length; ++iCountDestinationPoints){
                    strHttpRequest += "&destination" + iCountDestinationPoints + "=" +
                    				  URLEncoder.encode(aDestPoints[iCountDestinationPoints].getYCoord_WGS84()
                                                       + "," + aDestPoints[iCountDestinationPoints].getXCoord_WGS84(), "UTF-8");
                }
                
                strHttpRequest += strDepatureTime;
                strHttpRequest += getRequestEndPart();
                // The limit is 7*512 = 3584 characters. A longer URL is logged and not stored, so
                // its routes are never requested. bRet is overwritten by each request, so the
                // method's result reflects only the last request examined.
                if(strHttpRequest.length() > (7*512)) {
                	//HTTP request must not be longer than 7*512 characters (7KB)
                	bRet = false;
                	m_ptrController.logWithTime("Following HTTP request is greater than 7KB limit"+ 
                            " (" + (strHttpRequest.length()*2) + "B). Please reduce Nr. of start- or destination points:", true);
                    m_ptrController.logWithTime(strHttpRequest, true);
                } else {
                    m_listWithAllHttpUrls.add(strHttpRequest);
                    m_listWithAllTimeslots.add(strTimeSlot);
                    m_listWithStartPointsPerTimeSlot.add(aStartPoints);
                    m_listWithDestinationPointsPerTimeSlot.add(aDestPoints);
                    
                    // Kept only for the size line that startMatrixRouting logs.
                    if(strHttpRequest.length() > m_iLongestHttpRequestLength) {
                    	m_iLongestHttpRequestLength = strHttpRequest.length();
                    }
                    bRet = true;
                }
            }
        }
        //End generate HTTP requests for every timeslot with different startpoints and destinationpoints
        m_ptrController.logWithTime("End creating HTTP requests.");
        return bRet;
    }
    
    @Override
    public void setUrl(String strUrl) {
        m_strUrlStart = strUrl;
    }
    
    @Override
    public String getUrl(){
        return m_strUrlStart;
    }

    /**
     * Route mode, transport type and "traffic:" plus the traffic mode, each followed by a
     * semicolon and not URL-encoded.
     */
    private String getRequestEndPart() {
        String strRequestEnd = 	"&mode=" +
            m_ptrModel.getRouteMode() + ";" +
            m_ptrModel.getTransportType() + ";" +
            "traffic:" + m_ptrModel.getTrafficMode() + ";";
        return strRequestEnd;
    }
    
    /**
     * app_id is added only when the id token is not the empty string. Both tokens are appended as
     * returned, without encoding.
     */
    private String getRequestBeginPart() {
        String strRequestBegin = m_strUrlStart + 
                  "calculatematrix.json?token="+
                  m_ptrController.getNlpToken() + 
                  (!"".equals(m_ptrController.getNlpAppIdToken()) ? "&app_id=" + m_ptrController.getNlpAppIdToken() : "");
        return strRequestBegin;
    }
}
