package com.pririria.net;

import com.pririria.util.worker.Job;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call to one action of a server service. doJob() posts the parameters as a form to
 * http://host/service/action and keeps the JSON reply.
 */
public class HxRequest extends Job {
	/**
	 * Connect and read timeout, in milliseconds, so a missing server fails fast.
	 */
	private static final int TIMEOUT = 5000;

	private String mServiceName;
	private String mActionName;
	private String mVersion;
	
	/**
	 * Host, or host:port; null until set, and then the hx.server property is used.
	 */
	private String mServerUrl;
	
	/**
	 * Form fields in the order they were added; a name may repeat.
	 */
	private List<String[]> mParams = new ArrayList<String[]>();
	
	private JSONObject mResponse;

	/**
	 * @param serviceName name of the web service
	 * @param actionName name of the action, such as add, delete, get
	 */
	public HxRequest(String serviceName, String actionName) {
		this(serviceName, actionName, null);
	}

	/**
	 * @param serviceName name of the web service
	 * @param actionName name of the action, such as add, delete, get
	 * @param version sent as the version field when not null
	 */
	public HxRequest(String serviceName, String actionName, String version) {
		mServiceName = serviceName;
		mActionName = actionName;
		mVersion = version;
	}

	public void setServerUrl(String host) {
		mServerUrl = host;
	}

	public void addParam(String name, String value) {
		mParams.add(new String[] {name, value});
	}

	/**
	 * The reply of the last run, or null when there was no answer or it was not JSON.
	 */
	public JSONObject getResponse() {
		return mResponse;
	}

	@Override
	protected void doJob() {
		mResponse = null;
		// Read at send time, so the setting applies to requests already built.
		String host = mServerUrl != null ? mServerUrl : System.getProperty("hx.server", "localhost:8086");
		try {
			StringBuilder body = new StringBuilder();
			if (mVersion != null) {
				appendField(body, "version", mVersion);
			}
			for (String[] param : mParams) {
				appendField(body, param[0], param[1]);
			}
			
			URL url = new URL("http://" + host + "/" + mServiceName + "/" + mActionName);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			try {
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
				
				InputStream in = conn.getInputStream();
				String reply = new String(in.readAllBytes(), "UTF-8");
				in.close();
				mResponse = new JSONObject(reply);
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			// no answer: the response stays null
		} catch (JSONException e) {
			// not JSON: the response stays null
		}
	}

	private static void appendField(StringBuilder body, String name, String value)
			throws IOException {
		if (body.length() > 0) {
			body.append('&');
		}
		body.append(URLEncoder.encode(name, "UTF-8")).append('=')
				.append(URLEncoder.encode(value, "UTF-8"));
	}
}
