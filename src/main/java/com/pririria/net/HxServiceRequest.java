package com.pririria.net;

import android.util.Log;

import java.io.IOException;

/**
 * Base class for service requests. On creation the first reachable service
 * host is selected as the server url.
 */
public abstract class HxServiceRequest extends HxRequest {
	/**
	 * Candidate service hosts, tried in order.
	 */
	private static String[] ServiceHosts = {"service.host.example", 
		"service1.host.example", "service2.host.example" };
	
	private static String TestService = "test.host.example";
	
	/**
	 * Replaces the host the constructor already chose.
	 */
	public void setUseTestService() {
		setServerUrl(TestService);
	}
	
	/**
	 * Creates a request and selects the first reachable service host.
	 * @param serviceName name of the web service
	 * @param actionName name of the action, such as add, delete, get
	 */
	public HxServiceRequest(String serviceName, String actionName) {
		super(serviceName, actionName);
		initServiceHost();
	}

	/**
	 * Creates a request and selects the first reachable service host.
	 * @param serviceName name of the web service
	 * @param actionName name of the action, such as add, delete, get
	 * @param version version passed on to the request
	 */
	public HxServiceRequest(String serviceName, String actionName,
			String version) {
		super(serviceName, actionName, version);
		initServiceHost();
	}
	
	private boolean ping(final String hostname) {
		long rStart = System.currentTimeMillis();
		Runtime runtime = Runtime.getRuntime();
		Process proc = null;
		try {
			// Sends one packet and blocks until ping ends, so every unreachable host adds its full
			// timeout to the constructor.
			proc = runtime.exec("ping -c 1 " + hostname);
			proc.waitFor();
			
			Log.d("Class name:", toString());
			Log.d(hostname + " Reach Time:", String.valueOf(System
					.currentTimeMillis() - rStart));
			
			
			int exit = proc.exitValue();
			Log.d("proc.exitValue()", String.valueOf(exit));
			
			return exit == 0;
		} catch (IOException e) {
			Log.d("IOException", String.valueOf(e.getMessage()));			
		} catch (InterruptedException e) {
			Log.d("InterruptedException", String.valueOf(e.getMessage()));
		} finally {
			// Destroying the process also closes its streams.
			if (proc != null) {
				proc.destroy();
			}
		}
		
		// A failed exec or an interrupted wait counts as unreachable.
		return false;
	}
	
	/**
	 * Tries hosts in array order and keeps the first whose single ping exits with 0. If none
	 * answers, setServerUrl is never called here, so the url set by the superclass stays.
	 */
	private void initServiceHost() {		
		for (int i = 0; i < ServiceHosts.length; i++) {
			if(ping(ServiceHosts[i])) {
				setServerUrl(ServiceHosts[i]);
				break;
			}
		}
	}
}
