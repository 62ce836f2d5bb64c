package com.pririria.app.DrivingLogger.api.request;

import org.json.JSONObject;

import com.pririria.net.HxServiceRequest;

/**
 * Server calls for the app and the user account. Each runs on the caller's thread, so callers
 * keep them off the UI thread.
 */
public class Request {

	/**
	 * The version the server holds as current, or null without an answer.
	 */
	public static String getVersionCheck() {
		JSONObject reply = call(new HxServiceRequest("app", "version") {});
		return reply == null ? null : reply.optString("version", null);
	}

	/**
	 * True when the server knows the pid.
	 */
	public static boolean getAppLogin(String pid) {
		HxServiceRequest request = new HxServiceRequest("app", "login") {};
		request.addParam("pid", pid);
		return isOk(call(request));
	}

	/**
	 * Registers the device and returns the new pid, or null without an answer.
	 */
	public static String sendRegister(String imei, String sex, String year, String cc,
			String locale) {
		HxServiceRequest request = new HxServiceRequest("app", "register") {};
		request.addParam("imei", imei);
		request.addParam("sex", sex);
		request.addParam("year", year);
		request.addParam("cc", cc);
		request.addParam("locale", locale);
		JSONObject reply = call(request);
		return reply == null ? null : reply.optString("pid", null);
	}

	public static boolean getUserLogin(String user, String password) {
		return isOk(call(accountRequest("account", "login", user, password)));
	}

	/**
	 * False when the name is taken or there is no answer.
	 */
	public static boolean sendSignUp(String user, String password) {
		return isOk(call(accountRequest("account", "sign", user, password)));
	}

	/**
	 * Sends the JSON text of a route file under the user's account.
	 */
	public static boolean uploadRoute(String user, String password, String name, String route) {
		HxServiceRequest request = accountRequest("route", "upload", user, password);
		request.addParam("name", name);
		request.addParam("route", route);
		return isOk(call(request));
	}

	private static HxServiceRequest accountRequest(String service, String action, String user,
			String password) {
		HxServiceRequest request = new HxServiceRequest(service, action) {};
		request.addParam("user", user);
		request.addParam("password", password);
		return request;
	}

	static JSONObject call(HxServiceRequest request) {
		request.execute();
		return request.getResponse();
	}

	static boolean isOk(JSONObject reply) {
		return reply != null && reply.optBoolean("ok");
	}
}
