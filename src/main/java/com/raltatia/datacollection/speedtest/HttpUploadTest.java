/*
 * Runs a timed multi-connection HTTP upload that posts a multipart form followed by random bytes,
 * and records throughput in the shared TestResult. If TrafficStatsUtil reports support, progress
 * comes from a monitor thread that samples OS traffic counters; otherwise it comes from the bytes
 * each worker writes to its stream. That choice decides which path starts the timers and reports
 * progress. Workers and the monitor wait on a CyclicBarrier shared with start(), then loop until
 * finished is set. The run ends through timeUpRunnable, after durationMs or once the upload
 * duration passes maxDurationMs, and a timeout fails it if nothing started.
 */
package com.raltatia.datacollection.speedtest;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.raltatia.datacollection.config.ConfigManager;
import com.raltatia.datacollection.util.Logger;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicBoolean;

class HttpUploadTest extends BaseTestTask {
	private static final String TAG = HttpUploadTest.class.getSimpleName();
	
	/**
	 * Set once the run ends or fails; workers and the monitor use it as their loop condition, and
	 * volatile makes the handler thread's write visible to them.
	 */
	private volatile boolean finished = false;
	/**
	 * Marks the first traffic sample; this is the start flag when OS traffic counters are
	 * supported.
	 */
	private AtomicBoolean trafficStarted = new AtomicBoolean(false);
	/**
	 * Marks the first completed buffer write; this is the start flag without traffic counter
	 * support.
	 */
	private AtomicBoolean writeStarted = new AtomicBoolean(false);
	private String uploadUrl = "http://storage.example";
	private long startTime;
	/**
	 * Shared by onTrafficCheck and onWriteCheck; it spaces write-side reports at least 30 ms
	 * apart.
	 */
	private long lastCheckTime = 0;
	private long writeStartTime;
	private long maxDurationMs = 11000;
	private long durationMs;
	private long trafficBytes;
	private long bytesWritten;
	private int threadCount;
	
	private CyclicBarrier barrier;
	
	private AtomicBoolean connectStartRecorded = new AtomicBoolean(false);
	
	private long connectStartTime = 0;
	/**
	 * Null means support has not been checked yet; the first check caches the answer.
	 */
	private Boolean tsSupported = null;
	
	HttpUploadTest(long durationMs, String uploadTestUrl, int threadCount) {
		// Durations above 15000 are capped, and the hard limit is one second longer, so 12000
		// gives a limit of 13000.
		this.durationMs = Math.min(durationMs, 15000);
		uploadUrl = uploadTestUrl;
		maxDurationMs = this.durationMs + 1000;
		this.threadCount = threadCount;
		
		if(!uploadTestUrl.startsWith("http://") && !uploadTestUrl.startsWith("https://"))
        {
			uploadUrl = "http://" + uploadTestUrl;
        }
	}
	
	private synchronized void addTrafficBytes(long bytes) {
		trafficBytes += bytes;
	}
	
	private synchronized void addWrittenBytes(long bytes) {
		bytesWritten += bytes;
	}
	
	private void markConnectStart() {
		if(!connectStartRecorded.getAndSet(true)) {
			connectStartTime = SystemClock.elapsedRealtime();
		}
	}
	
	private boolean isTrafficStatsSupported() {
		if(tsSupported == null) {
			tsSupported = TrafficStatsUtil.isSupported(); 
			
			Logger.logInfo(TAG, "TS supported: " + tsSupported);
		}
		
		return tsSupported;
	}
	
	/**
	 * One party per upload thread, one for start(), and one for the traffic monitor when it runs;
	 * for example, 4 threads with counter support need 6.
	 */
	private int getBarrierCount() {
		int count = threadCount + 1;
		
		if(isTrafficStatsSupported()) {
			++count;
		}
		
		return count;
	}
	
	@Override
	void start(final TestResult testResult) {		
		result = testResult;
		
		// Records which byte source the result's figures come from.
		if(isTrafficStatsSupported()) {
			result.setMeasurementType(TestResult.TrafficSource.OS_TRAFFIC);
		} else {
			result.setMeasurementType(
					TestResult.TrafficSource.SENT_TO_BUFFER_OR_REC_FROM_BUFFER);
		}
		
		// Resets per-run state so the instance can be started again.
		finished = false;
		trafficStarted = new AtomicBoolean(false);
		writeStarted = new AtomicBoolean(false);
		connectStartRecorded = new AtomicBoolean(false);
		
		startTime = 0;
		
		bytesWritten = 0;
		trafficBytes = 0;
		
		// Armed before any thread starts, so connection setup counts against the upload timeout.
		scheduleTimeoutCheck();
		
		barrier = new CyclicBarrier(getBarrierCount());
		
		//Start upload threads
		for(int i = 0; i < threadCount; ++i) {
			Thread networkThread = new Thread(getHttpUrlConnectionUploadRunnable());
			networkThread.start();
		}
		
		//Start traffic monitor
		if(isTrafficStatsSupported()) {
			Thread uploadMonitor = new Thread(trafficMonitor);
			uploadMonitor.start();
		}
		
		try {
			// Releases the workers and the monitor together; start() then returns while the upload
			// runs in the background.
			barrier.await();
		} catch (InterruptedException e) {
			Logger.logError(TAG, e, "start() InterruptedException");
		} catch (BrokenBarrierException e) {
			Logger.logError(TAG, e, "start() BrokenBarrierException");
		}
		
		//Set server info
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Host lookup can block on the network, so setServerInfo runs on this separate
				// thread after a 30 ms pause.
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					Logger.logError(TAG, e, "start() thread, InterruptedException");
				}
				
				setServerInfo();
				
			}
		}).start();
	}
	
	private Runnable getHttpUrlConnectionUploadRunnable() {
		return new Runnable() {
			
			@Override
			public void run() {				
				HttpURLConnection connection = null;
				try {
					// Each worker blocks here until every party, including start(), has arrived.
					barrier.await();
	        		
					Random r = new Random();
					// A random number from 0 to 499999 names the file and its storage key, so
					// concurrent uploads use different names.
					int random = r.nextInt(500000);

					String filename = "ul" + random + ".jpg";
			        String contentType = "image/jpeg";

			        Map<String,String> formData = new HashMap<String, String>();
			        formData.put("Content-Type", contentType);
			        formData.put("Filename", filename);
			        formData.put("key", "images/" + random + ".jpg");
			        formData.put("x-amz-acl", "public-read");
			        formData.put("success_action_status", "201");

			        String formDataPart = buildMultipartBody(formData, filename, contentType);
			        int formUnitLength = formDataPart.length();
			        int randomLength = 52428800;
			        int endLineLength = ("\r\n--" + boundary + "--\r\n").length();
			        int formLength = formUnitLength + endLineLength;

			        // The declared length is the multipart text, plus 52428800 payload bytes, plus
			        // the closing boundary line; character counts equal byte counts here because
			        // these strings are ASCII.
			        long contentLength = formLength + randomLength;
			        
					URL url = new URL(uploadUrl);

					connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout(2000);
					connection.setReadTimeout(1000);
					// Chunked streaming sends the body as it is written rather than buffering all
					// of it in memory first.
					connection.setChunkedStreamingMode(1024);
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);

					connection.setRequestProperty("Accept", "text/xml,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
					connection.setRequestProperty("Accept-Encoding", "identity");
					connection.setRequestProperty("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*; q=0.7");
					connection.setRequestProperty("Connection", "close");
					connection.setRequestProperty("Keep-Alive", "300");
					connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
					connection.setRequestProperty("Content-Length", String.valueOf(contentLength));

					// Marks when the first worker began its request; this is the reference point
					// for the first-write time.
					markConnectStart();
					
					DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
					wr.write(formDataPart.getBytes());

					int defaultBufferLength = 1024;
					
					// With counter support the buffer stays at 1 MiB; otherwise it starts at 1 KiB
					// and grows with the measured rate.
					if(isTrafficStatsSupported()) {
						defaultBufferLength = 1024 * 1024;
					}
					
					byte[] buffer = new byte[defaultBufferLength];
					Random randomGenerator = new Random();
					// Filled with random bytes, so the body is random data rather than zeros.
					randomGenerator.nextBytes(buffer);
					Logger.logInfo(TAG, "Buffer created");
					
					int bufferLength = defaultBufferLength;
					
					while (!finished) {
						wr.write(buffer, 0, bufferLength);
						Logger.logInfo(TAG, "HttpURLConnection writing outputStream");
						addWrittenBytes(bufferLength);
						// Updates write-side timing and, without counter support, reports
						// progress.
						onWriteCheck();
						
						if(!isTrafficStatsSupported()) {
							long averageRate = result.getAverageRate();
									
							int newLength = bufferLength;
							
							// Every step except the top one raises the size only when the current
							// buffer is smaller, so the buffer never shrinks. Example: a rate of
							// 600 with a 1 KiB buffer skips the first two steps and picks 256 KiB;
							// a later rate of 600 with a 512 KiB buffer changes nothing.
							if(averageRate > 10000) {
								newLength = 1024 * 1024;
							} else if(averageRate > 1000 && bufferLength < 1024 * 512) {
								newLength = 1024 * 512;
							} else if(averageRate > 500 && bufferLength < 1024 * 256) {
								newLength = 1024 * 256;
							} else if(averageRate > 250 && bufferLength < 1024 * 128) {
								newLength = 1024 * 128;
							} else if(averageRate > 125 && bufferLength < 1024 * 64) {
								newLength = 1024 * 64;
							} else if(averageRate > 50 && bufferLength < 1024 * 32) {
								newLength = 1024 * 32;
							} else if(averageRate > 10 && bufferLength < 1024 * 16) {
								newLength = 1024 * 16;
							} else if(averageRate > 1 && bufferLength < 1024 * 8) {
								newLength = 1024 * 8;
							}
							
							if(bufferLength !=  newLength) {
								bufferLength = newLength;
								
								// A new array is needed because write uses bufferLength as its
								// length; refilling it keeps the data random.
								buffer = new byte[bufferLength];
								randomGenerator.nextBytes(buffer);
							}
						}
						
						if(shouldStop()) {
							// Hands the stop to the main looper, where timeUpRunnable finishes the
							// run.
							postTimeUp();
							break;
						}
					}
					
					wr.close();

				} catch (Exception e) {
					Log.e(TAG, "Problem in getHttpUrlConnectionUploadRunnable", e);
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		};
	}
	
	private boolean shouldStop() {
		return result != null
				&& result.getUploadDuration() > maxDurationMs;
	}
	
	/**
	 * The first reading after the barrier becomes the baseline, so traffic before the start is not
	 * counted; each later sample adds only the difference from the previous reading.
	 */
	private Runnable trafficMonitor = new Runnable() {
		
		@Override
		public void run() {
			try {
				barrier.await();
				
				long currentBytes = TrafficStatsUtil.getTrafficBytes();
				
				long lastSampleTime = 0;
		    	
		    	while(!finished) {
		    		long now = SystemClock.elapsedRealtime();
		    		
		    		// The loop polls continuously and takes a sample only when more than 30 ms
		    		// have passed since the last one.
		    		if(now > lastSampleTime + 30) {
		    			long newCurrentBytes = TrafficStatsUtil.getTrafficBytes();
			    		
	    				long trafficUpdate = newCurrentBytes - currentBytes;
	        			addTrafficBytes(trafficUpdate);
	        			
	        			currentBytes = newCurrentBytes;
	        			lastSampleTime = now;
	        			onTrafficCheck();
		    		}
		    	}
			} catch (InterruptedException e) {
				Logger.logError(TAG, e, "uploadMonitor InterruptedException");
			} catch (BrokenBarrierException e) {
				Logger.logError(TAG, e, "uploadMonitor BrokenBarrierException");
			}
		}
	};
	
	private void postTimeUp() {
		new Handler(Looper.getMainLooper()).post(timeUpRunnable);
	}
	
	/**
	 * The finished guard lets this run only once per run; it stores both the traffic-based and the
	 * write-based totals and times, then reports and completes.
	 */
	private Runnable timeUpRunnable = new Runnable() {
		@Override
		public void run() {
			if (!finished) {
				finished = true;
				
				result.setUploadElapsedTime(SystemClock
						.elapsedRealtime() - startTime);

				result.setTrafficBytes(trafficBytes);
				
				result.setWriteElapsedTime(SystemClock
						.elapsedRealtime() - writeStartTime);
				result.setBytesWritten(bytesWritten);
				
				reportResult();
				completeTest();			
				
				Logger.logInfo(TAG, "Test time up");
				
				if(handler != null) {
					// Drops a pending scheduled time-up so it cannot run after a worker-triggered
					// stop.
					handler.removeCallbacks(this);
				}
			}
		}
	};
	
	/**
	 * Built with the constructing thread's Looper, so the instance must be created on a thread
	 * that has one.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Sends the start notification and schedules the time-up together, from whichever start path
	 * the byte source uses.
	 */
	private void startTimers() {
		notifyStarted();
		
		scheduleTimeUp();
	}
	
	/**
	 * The first sample only starts the run. Later samples update elapsed time and traffic bytes,
	 * and report once result.getTrafficCount() is at least 1.
	 */
	private void onTrafficCheck() {
    	long timestamp = SystemClock.elapsedRealtime();
    	
    	if(!tryStartTraffic(timestamp)) {
    		lastCheckTime = SystemClock.elapsedRealtime();
        	
        	result.setUploadElapsedTime(timestamp - startTime);
        	result.setTrafficBytes(trafficBytes);
        	
    		if(result.getTrafficCount() >= 1) {
    			reportResult();
        	}
        }
    }
    
    /**
     * getAndSet lets only the first caller set startTime and start the timers; no start happens
     * once finished is set.
     */
    private boolean tryStartTraffic(long timestamp) {
    	boolean started = false;
    	
    	if(!trafficStarted.getAndSet(true) && !finished) {
			startTime = timestamp;
			started = true;

			Logger.logInfo(TAG, "Start_Time ", startTime);
			startTimers();
		}
    	
    	return started;
    }
	
	/**
	 * The first write only starts write timing. Later writes update write time and bytes at most
	 * every 30 ms, and report only when the traffic monitor is not the progress source.
	 */
	private void onWriteCheck() {
    	long timestamp = SystemClock.elapsedRealtime();
    	
    	if(!tryStartWrite(timestamp)) {
	    	if(timestamp - lastCheckTime > 30 && !finished) {
	    		lastCheckTime = SystemClock.elapsedRealtime();
	        	
	        	result.setWriteElapsedTime(timestamp - writeStartTime);
	        	result.setBytesWritten(bytesWritten);
	        	
	    		if(result.getWriteCount() >= 1) {
	    			if(!isTrafficStatsSupported()) {
	    				reportResult();
	    			}
	        	}
    	    }
    	}
    }
    
    private boolean tryStartWrite(long timestamp) {
		boolean started = false;
    	
    	if(!writeStarted.getAndSet(true) && !finished) {
			// Example: the request began at 2000 ms and the first buffer write finished at 2150
			// ms, giving a first-write time of 150.
			long firstWriteTime = timestamp - connectStartTime;
			
			result.setFirstWriteTime(firstWriteTime);
			writeStartTime = timestamp;
			started = true;

			Logger.logInfo(TAG, "Start_Time ", timestamp);
			
			// With counter support, the timers start from the first traffic sample instead.
			if(!isTrafficStatsSupported()) {
				startTimers();
			}
		}
    	
    	return started;
	}
    
    /**
     * Returns the start flag that matches the byte source; the timeout uses it to decide whether
     * the run got going.
     */
    private boolean hasStarted() {
    	if(isTrafficStatsSupported()) {
    		return trafficStarted.get();
    	} else {
    		return writeStarted.get();
    	}
    }
    
    /**
     * Fails the test if no start was recorded within the configured upload timeout, and cancels
     * the pending time-up.
     */
    private void scheduleTimeoutCheck() {
        new Handler().postDelayed(new Runnable() {           
            @Override
            public void run() {
                if (!hasStarted()) {
                	finished = true;
                	failTest();
                	
                	handler.removeCallbacks(timeUpRunnable);
                }
            }
        }, ConfigManager.getInstance().getSdkConfig().getUploadTimeout());
    }
    
    private void scheduleTimeUp() {
		handler.postDelayed(timeUpRunnable, durationMs);
	}
    
    private final String boundary = "-----------------------******";
    private final String lineEnd = "\r\n";
    
    /**
     * Writes one part per form field in HashMap iteration order, then the headers of the "file"
     * part ending in a blank line, so the random bytes written next become the file's content.
     */
    private String buildMultipartBody(Map<String,String> formFields, String filename, String contentType){
        
    	StringBuilder builder = new StringBuilder();

        // Add any lines for form fields
        for(String fieldKey : formFields.keySet()){
            String fieldValue = formFields.get(fieldKey);
            builder.append("--").append(boundary).append(lineEnd);
            builder.append("Content-Disposition: form-data; name=\"")
                .append(fieldKey).append("\"").append(lineEnd)
                .append(lineEnd)
                .append(fieldValue).append(lineEnd);
        }

        // Add basic header info for the file
        builder.append("--").append(boundary).append(lineEnd);
        builder.append("Content-Disposition: form-data; name=\"file\"; filename=\"")
            .append(filename).append("\"").append(lineEnd);
        builder.append("Content-Type: ")
            .append(contentType).append(lineEnd).append(lineEnd);

        // Return everything
        return builder.toString();
    }
    
    /**
     * Copies the URL, thread count and duration limit into the result, then resolves the host;
     * lookup failures are logged and leave the address fields unset.
     */
    private void setServerInfo(){
		result.setUploadUrl(uploadUrl);
		
		result.setThreadCount(threadCount);
		result.setUploadDurationLimit((int)durationMs);
		
		try {
			InetAddress address = InetAddress.getByName(new URL(uploadUrl).getHost());

			result.setUploadIpAddress(address.getHostAddress());
			result.setUploadHostName(address.getCanonicalHostName());
			
		} catch (UnknownHostException e) {
			Logger.logError(TAG, e, "setIp UnknownHostException");
		} catch (MalformedURLException e) {
			Logger.logError(TAG, e, "setIp MalformedURLException");
		}
	}
}
