/*
 * Runs a timed multi-connection HTTP download against one chosen server and writes throughput into
 * the shared TestResult. start() picks a server, either at random or by measured latency, and
 * opens threadCount worker connections that a CyclicBarrier releases together. Each worker passes
 * its read counts to onBytesRead. The first read marks the start, notifies listeners and schedules
 * the time-up; later reads add to bytesDownloaded and send throttled progress reports. The run
 * ends through stopRunnable, either after durationMs or once the result's duration passes
 * maxDurationMs, while a separate timeout fails the test if no byte ever arrives.
 */
package com.raltatia.datacollection.speedtest;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.raltatia.datacollection.config.ConfigManager;
import com.raltatia.datacollection.util.Logger;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads data from target url
 */
class CdnDownloadTest extends BaseTestTask {
	private static final String TAG = CdnDownloadTest.class.getSimpleName();
	
	/**
	 * Set once the run completes or fails; worker loops and onBytesRead stop counting when they
	 * see it, and volatile makes the write from the handler thread visible to them.
	 */
	private volatile boolean finished = false;
	private AtomicBoolean started = new AtomicBoolean(false);
	private long startTime = 0;
	/**
	 * Running total shared by all worker threads; it only grows through the synchronized addBytes.
	 */
	private long bytesDownloaded;
	private final Random random = new Random();
	
	/**
	 * Hard stop limit compared with result.getDuration(); the constructor resets it to the capped
	 * duration plus one second.
	 */
	private long maxDurationMs = 11000;
	
	private String serverUrl;
	private URL url;
	private final long durationMs;
	private final int threadCount;
	
	private AtomicBoolean connectStarted = new AtomicBoolean(false);
	private long connectStartTime = 0;
	
	private long lastReportTime = 0;
	private final ConfigManager config;
	
	CdnDownloadTest(long durationMs, int threadCount, ConfigManager config) {
		this.threadCount = threadCount;
		// Requested durations above 15000 are capped, so 20000 becomes 15000 and maxDurationMs
		// becomes 16000.
		this.durationMs = Math.min(durationMs, 15000);
		this.config = config;
		
		maxDurationMs = this.durationMs + 1000;
	}
	
	private synchronized void addBytes(int bytes) {
		this.bytesDownloaded += bytes;
	}
	
	/**
	 * Records when the first worker began connecting, so onBytesRead can derive the first-byte
	 * time; later calls leave the time unchanged.
	 */
	private void markConnectStart() {
		if(!connectStarted.get()) {
			connectStartTime = SystemClock.elapsedRealtime();
			connectStarted = new AtomicBoolean(true);
		}
	}
	
	/**
	 * Picks from servers that have a latency result and a ping above 0 but under the threshold for
	 * the current network type. If none qualify, it picks from every measured server, and when
	 * no server in serverList has a latency result, from serverList.
	 */
	private String chooseServerUsingMaxThreshold(List<String> serverList) {
		Logger.logInfo(TAG, "chooseServerUsingMaxThreshold");
		List<String> urlList = new ArrayList<String>();
		List<String> selectedServerList = new ArrayList<String>();
		List<Float> pingList = new ArrayList<Float>();

		Logger.logInfo(TAG, "result is null ", result==null);
		Logger.logInfo(TAG, "latencyResults is null ", result.latencyResults==null);

		for (TestResult.LatencyResult latencyResult : result.latencyResults) {
			if (serverList.contains(latencyResult.getServerUrl())) {
				Logger.logInfo(TAG, "Adding server url ", latencyResult.getServerUrl());
				Logger.logInfo(TAG, "Adding server ping ", latencyResult.getPing());

				urlList.add(latencyResult.getServerUrl());
				pingList.add(latencyResult.getPing());
			}
		}

		// Example: pings of 40, -1 and 300 with a threshold of 100 keep only the first server. A
		// server listed twice in latencyResults is kept twice, so it is twice as likely to be
		// drawn.
		for(int j=0; j<urlList.size(); j++) {
			if(pingList.get(j) > 0
					&& pingList.get(j) < config.getSdkConfig()
					.getServerSelectionThreshold(SpeedTestController.NetworkTypeHelper.getNetworkType())) {
				selectedServerList.add(urlList.get(j));
				Logger.logInfo(TAG, "adding ", j);
			}
		}
		if (selectedServerList.size() == 0) {
			Logger.logInfo(TAG, "no servers below val");
			selectedServerList = urlList.isEmpty() ? serverList : urlList;
		}
		// nextInt throws on a bound of zero, so this needs serverList to be non-empty when no
		// server was measured.
		int randomIndex = random.nextInt(selectedServerList.size());
		return selectedServerList.get(randomIndex);
	}
	
	private String chooseRandomServer(List<String> serverList) {
		int randomIndex = random.nextInt(serverList.size());
		return serverList.get(randomIndex);
	}
	
	private String chooseServer() {
		String server = null;
		List<String> domainList = Arrays.asList(SpeedTestController.DOWNLOAD_URLS);
				
		ConfigManager.ServerSelectionMethod type = config.getServerSelection();
        
        // Only MAX_LATENCY_THRESHOLD uses latency results; any other selection method draws
        // uniformly from DOWNLOAD_URLS.
        if (type == ConfigManager.ServerSelectionMethod.MAX_LATENCY_THRESHOLD) {
        	server = chooseServerUsingMaxThreshold(domainList);
        } else {
        	server = chooseRandomServer(domainList);
        }
        
        Logger.logInfo(TAG, "Server chosen: ", server);
        
        return server;
	}
		
	@Override
	void start(final TestResult testResult) {
		Logger.logInfo(TAG, "start");
		
		result = testResult;
		
		serverUrl = chooseServer();
		
		try {
			// If the URL is malformed, url keeps its previous value, and each worker then fails
			// inside its catch block.
			url = new URL(serverUrl);
		} catch (MalformedURLException e) {
			Logger.logError(TAG, e);
		}
		
		// Resets per-run state so the same instance can be started again.
		finished = false;
		started = new AtomicBoolean(false);
		connectStarted = new AtomicBoolean(false);
		startTime = 0;
		bytesDownloaded = 0;
		
		result.setThreadCount(threadCount);
		
		// Armed before the workers start, so the no-data timeout also covers connection setup.
		scheduleTimeout();
		
		CyclicBarrier barrier;
		// One party per worker plus this thread, so start() waits until every worker is ready and
		// all of them begin connecting at once.
		barrier = new CyclicBarrier(threadCount + 1);
		for(int i = 0; i < threadCount; ++i) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					HttpURLConnection connection = null;
					try {
						barrier.await();
						
					    connection = (HttpURLConnection) url.openConnection();	
					    connection.setConnectTimeout(2000);
					    // A read that stalls for more than a second throws and ends only this
					    // worker; the others keep downloading.
					    connection.setReadTimeout(1000);
					    // Asks for an uncompressed body, so the counted bytes match the payload
					    // the server sends.
					    connection.setRequestProperty("Accept-Encoding", "identity");
					    
					    markConnectStart();
					    connection.connect();
		
					    InputStream dataInputStream = new BufferedInputStream(connection.getInputStream());
					    byte[] buffer = new byte[8192];
					        
					    int count = 0;
					    // read runs before finished is checked, so one read may complete after the
					    // end, but its count is never added.
					    while((count = dataInputStream.read(buffer)) != -1 && !finished) {	    	
					        onBytesRead(count);
					        
					        if(shouldStop()){
					        	// Hands the stop to the main looper, where stopRunnable does the
					        	// final accounting.
					        	stopOnMainThread();
					        	break;
					        }
					    }
					    
					    // close stream; the finally block disconnects
					    dataInputStream.close();
						
					} catch(Exception ex) {
						Logger.logError(TAG, ex, "Problem in CdnDownloadTest.start(): ");
					} finally {
						if (connection != null) {
							connection.disconnect();
						}
					}
				}
			}).start();
		}
		
		try {
			// Releases all workers; start() then returns while the downloads run in the
			// background.
			barrier.await();
		} catch (InterruptedException e) {
			Logger.logError(TAG, e, "start InterruptedException");
		} catch (BrokenBarrierException e) {
			Logger.logError(TAG, e, "start BrokenBarrierException");
		}
		
		// Host lookup can block on the network, so it runs on its own thread after a 30 ms pause.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					Logger.logError(TAG, e, "start() new Thread");
				}
				
				setServerIp();
			}
		}).start();
	}
	
	/**
	 * Example: with durationMs of 10000 the limit is 11000, so workers stop once the result
	 * reports a duration above that.
	 */
	private boolean shouldStop() {
		return result != null
				&& result.getDuration() > maxDurationMs;
	}
	
	/**
	 * The finished guard turns every call after the first into a no-op, so the scheduled time-up
	 * and a worker-triggered stop cannot both report.
	 */
	private final Runnable stopRunnable = new Runnable() {
		@Override
		public void run() {
			if (!finished) {
				finished = true;
				
				result.setElapsedTime(SystemClock
						.elapsedRealtime() - startTime);

				result.setTotalBytes(bytesDownloaded);
				
				// Eight times the byte total divided by the duration; for example, 2,000,000 bytes
				// over a duration of 4000 gives 4000.
				result.bitsPerSecond = 8 * result.getTotalBytes() / result.getDuration();
				
				reportResult();
				completeTest();			
				
				if (handler != null) {
					// Drops a pending time-up so it cannot run after this stop.
					handler.removeCallbacks(this);
				}
			}
		}
    };
    
	/**
	 * Created with the constructing thread's Looper, so the instance must be built on a thread
	 * that has one; it carries the time-up that the timeout and stop cancel.
	 */
	private final Handler handler = new Handler();
    
    private void stopOnMainThread() {
		new Handler(Looper.getMainLooper()).post(stopRunnable);
	}
    
    /**
     * Fails the test if no data arrived within the configured download timeout, and cancels any
     * pending time-up.
     */
    private void scheduleTimeout() {
        new Handler().postDelayed(new Runnable() {           
            @Override
            public void run() {
                if (!started.get()) {
                	finished = true;
                	failTest();
                	
                	handler.removeCallbacks(stopRunnable);
                } 
            }
        }, config.getSdkConfig().getDownloadTimeout());
    }
    
    
    private void scheduleTimeUp() {
		handler.postDelayed(stopRunnable, durationMs);
	}
	
    private void onBytesRead(int bytes) {
    	if(!finished) {
    		long timestamp = SystemClock.elapsedRealtime();
    	
    		// Only the first read across all workers wins getAndSet, so the start time, first-byte
    		// time and time-up are set once. That read's bytes only mark the start and are not
    		// added to the total.
    		if(!started.getAndSet(true)) {
    			// Example: connecting began at 1000 ms and the first data arrived at 1250 ms,
    			// giving a first-byte time of 250.
    			long firstByteTime = timestamp - connectStartTime; 
    			result.setFirstByteTime(firstByteTime);
    			
    			startTime = timestamp;
    			
    			notifyStarted();
    			
    			Logger.logInfo(TAG, "Calling started");
    			scheduleTimeUp();
    		} else {
    			addBytes(bytes);
    			
    			if(!finished) {
    				long previousReportTime = getLastReportTime();
    				
    				// Throttles progress reports to one every 30 ms or more.
    				if(timestamp > previousReportTime + 30) {
						setLastReportTime(timestamp);
						
						result.setElapsedTime(timestamp - startTime);
		    			result.setTotalBytes(bytesDownloaded);
		    			
		    			reportResult();
    	            }
    			}
    		}
    	}
    }
	
	/**
	 * Both accessors are synchronized because several worker threads read and write the report
	 * time.
	 */
	private synchronized long getLastReportTime() {
		return lastReportTime;
	}

	private synchronized long setLastReportTime(long reportTime) {
		lastReportTime = reportTime;
		return lastReportTime;
	}
	
	/**
	 * Copies the URL, duration limit and connection count into the result, then resolves the host;
	 * lookup failures are logged and leave the address fields unset.
	 */
	private void setServerIp(){
		result.setServerUrl(serverUrl);
		
		result.setDurationLimit((int)durationMs);
		result.setConnectionCount(threadCount);
		
		try {
			InetAddress address = InetAddress.getByName(new URL(serverUrl).getHost());

			result.setServerIpAddress(address.getHostAddress());
			result.setServerHostName(address.getCanonicalHostName());

		} catch (UnknownHostException e) {
			Logger.logError(TAG, e, "setIp UnknownHostException");
		} catch (MalformedURLException e) {
			Logger.logError(TAG, e, "setIp MalformedURLException");
		}
	}
}
