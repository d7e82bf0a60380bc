package com.quateren.riskfort.mfp;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the device signature (machine fingerprint) that the RiskFort server
 * matches devices by: the browser's navigator and screen, as collected by the
 * fingerprint script, plus the HTTP headers and extra information given.
 */
public class MFPBuilder {

	private static Logger logger = LogManager.getLogger(MFPBuilder.class);

	private static final String[] NAVIGATOR = { "appName", "platform", "systemLanguage", "appVersion" };
	private static final String[] SCREEN = { "availHeight", "availWidth", "height", "width" };
	private static final Object[] SCREEN_DEFAULTS = { 708, 1024, 768, 1024 };

	/**
	 * Returns the signature as a JSON text. A value the fingerprint JSON lacks
	 * takes its default ("NA" for the navigator, a 1024x768 screen), so that
	 * with nothing usable the text is the default signature.
	 *
	 * @param signatureJSON the fingerprint JSON, may be null
	 * @param httpHeaders   the request's HTTP headers, may be null
	 * @param extraInfo     extra device information, may be null
	 * @return the signature, never null
	 */
	public static String buildSignature(String signatureJSON, Map httpHeaders, Map extraInfo) {
		JSONObject fingerprint = new JSONObject();
		if (signatureJSON != null) {
			try {
				fingerprint = new JSONObject(signatureJSON);
			} catch (JSONException e) {
				logger.error("Device fingerprint is not a JSON object, using the defaults: " + e.getMessage());
			}
		}
		JSONObject navigator = fingerprint.optJSONObject("navigator");
		JSONObject screen = fingerprint.optJSONObject("screen");

		StringBuffer sb = new StringBuffer("{\"navigator\":{");
		for (int i = 0; i < NAVIGATOR.length; i++) {
			Object value = (navigator == null) ? "NA" : navigator.opt(NAVIGATOR[i]);
			sb.append(i == 0 ? "" : (i == 3 ? "," : ", ")).append(JSONObject.quote(NAVIGATOR[i])).append(":")
					.append(JSONObject.valueToString(value == null ? "NA" : value));
		}
		sb.append("}, \"screen\":{");
		for (int i = 0; i < SCREEN.length; i++) {
			Object value = (screen == null) ? null : screen.opt(SCREEN[i]);
			sb.append(i == 0 ? "" : ", ").append(JSONObject.quote(SCREEN[i])).append(":")
					.append(JSONObject.valueToString(value == null ? SCREEN_DEFAULTS[i] : value));
		}
		sb.append("}");
		if (httpHeaders != null && !httpHeaders.isEmpty()) {
			sb.append(", \"httpHeaders\":").append(new JSONObject(httpHeaders));
		}
		if (extraInfo != null && !extraInfo.isEmpty()) {
			sb.append(", \"extraInfo\":").append(new JSONObject(extraInfo));
		}
		return sb.append("}").toString();
	}

	// prevent instantiation
	private MFPBuilder() {
	}
}
