/*
 * Measures HTTP round-trip times to a fixed URL over a configured time window and collects them as
 * pings in the TestResult. start() arms a timer on the calling thread's Looper that ends the run
 * after the configured maximum ping duration, failing it if no ping was recorded. Meanwhile, a
 * background thread resolves the server address, then sends up to 50 HEAD requests, each followed
 * by the configured wait.
 */
package com.raltatia.datacollection.speedtest;

import android.os.Handler;
import android.os.SystemClock;

import com.raltatia.datacollection.config.ConfigManager;
import com.raltatia.datacollection.config.ScheduleConfig;
import com.raltatia.datacollection.util.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

public class LatencyTest extends BaseTestTask {
	
	private static final String TAG = LatencyTest.class.getSimpleName();
	
	private static String testUrl = "http://google.com";
	
	private volatile boolean finished;
	private long delayMs;
	private ScheduleConfig config;

	@Override
	void start(final TestResult result) {
		this.result = result;
		config = ConfigManager.getInstance().getSdkConfig();
		delayMs = config.getPingMaxDuration();
		
		finished = false;
		
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				finished = true;
				
				if(LatencyTest.this.result.getPingCount() < 1) {
					failTest();					
				} else {
					completeTest();
				}
			}
		}, delayMs);
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				resolveServerIp();
				
				int count = 0;
				// Stops at the 50th probe or when the timer sets finished; failed probes are still
				// added, as a ping of -1.
				while(!finished && count < 50) {					
					LatencyTest.this.result.addPing(getHttpRttTime(testUrl));
					reportResult();
	
					++count;
					
					try {
						Thread.sleep(config.getPingWaitTime());
					} catch (InterruptedException e) {
						Logger.logError(TAG, e, "start() InterruptedException");
					}
				}
				
			}
		}).start();
	}
	
	private void resolveServerIp() {
		try {
			InetAddress address = InetAddress.getByName(new URL(testUrl).getHost());

			result.setServerIp(address.getHostAddress());
			result.setServerHost(address.getCanonicalHostName());

		} catch (UnknownHostException e) {
			Logger.logError(TAG, e, "setIp() UnknownHostException");
		} catch (MalformedURLException e) {
			Logger.logError(TAG, e, "setIp() MalformedURLException");
		}
	}

	/**
	 * Supports only HTTP/HTTPS !!! -> gets http response time
	 */
	static int getHttpRttTime(String url) {
		int rttMs = -1;
		HttpURLConnection urlc = null;

		try {
			URL connectUrl = new URL(url);			
			
			// Only URLs starting with "https" get an HttpsURLConnection cast; everything else is
			// treated as plain HTTP.
			if(url.startsWith("https")){
				urlc = (HttpsURLConnection) connectUrl.openConnection();
			}else{//http
				urlc = (HttpURLConnection) connectUrl.openConnection();
			}
			
			urlc.setRequestProperty("User-Agent", "Android Application:");//$NON-NLS-1$
			urlc.setRequestMethod("HEAD");//$NON-NLS-1$
			urlc.setRequestProperty("Connection", "close");//$NON-NLS-1$//$NON-NLS-2$
			urlc.setConnectTimeout(ConfigManager.getInstance().getSdkConfig().getPingTimeout());
			urlc.setReadTimeout(1000);
			long start = SystemClock.elapsedRealtime();
			
			urlc.connect();
			// The time covers connection setup only; it is taken around connect(), before the
			// response is read.
			rttMs = (int) (SystemClock.elapsedRealtime() - start);
			try {
				int status = urlc.getResponseCode();

				// A status outside 200–399 discards the time, so 302 keeps it and 404 gives -1; if
				// reading the status fails, the connect time is kept.
				if (status < 200 || status >= 400) {
					rttMs = -1;
				}
			} catch (IOException e) {					
				Logger.logError(TAG, e, "getHttpRttTime IOException");
			}
		} catch (SocketTimeoutException e) {
			Logger.logError(TAG, e, "SocketTimeoutException");
		} catch (MalformedURLException e) {
			Logger.logError(TAG, e, "MalformedURLException");
		} catch (IOException e) {
			Logger.logError(TAG, e, "IOException");
		} finally {
			if (urlc != null) {
				urlc.disconnect();
			}
		}
		
		// Stays -1 when the URL is malformed or the connection fails or times out.
		return rttMs;
	}
}
