/*
 * Holds one outgoing HTTP request: a target URL carrying either a JSON body or a raw input stream,
 * an identifier, and an optional listener. Callers report the outcome through response or error,
 * which forward it to the listener. Each constructor sets only the fields it takes, so the others
 * stay null.
 */
package com.evvato.library;

import java.io.InputStream;
import java.util.UUID;

import org.json.JSONObject;

public class SenderRequest {
	private String requestURL;
	public String getRequestURL() {
		return requestURL;
	}

	public JSONObject getPostData() {
		return postData;
	}

	private InputStream data;
	private JSONObject postData;

	public String getId() {
		return String.valueOf(id);
	}

	/**
	 * Defaults to a random UUID with its dashes removed, giving 32 hex characters; only the
	 * four-argument constructor overrides it.
	 */
	private String id = UUID.randomUUID().toString()
			.replace("-", "");

	private HttpDataListener hdl;

	public SenderRequest(String requestURL, JSONObject postData,
			HttpDataListener hdl) {
		this.requestURL = requestURL;
		this.postData = postData;
		this.hdl = hdl;
	}

	public SenderRequest(String requestURL, JSONObject postData, String id,
			HttpDataListener hdl) {
		this.requestURL = requestURL;
		this.postData = postData;
		this.id = id;
		this.hdl = hdl;
	}

	/**
	 * Only this constructor sets data, leaving postData null.
	 */
	public SenderRequest(String requestURL, InputStream data,
			HttpDataListener hdl) {
		this.requestURL = requestURL;
		this.data=data;
		this.hdl = hdl;
	}

	public SenderRequest(String requestURL, JSONObject postData) {
		this.requestURL = requestURL;
		this.postData = postData;
	}

	public SenderRequest(String requestURL) {
		this.requestURL = requestURL;
	}

	public void response(JSONObject jo) {
		if (hdl != null) {
			hdl.onResponse(jo);
		}
	}

	public void error(Exception e) {
		if (hdl != null) {
			hdl.onError(e);
		} else {
			e.printStackTrace();
		}
	}

	public interface HttpDataListener {
		public void onResponse(JSONObject jo);

		public void onError(Exception e);
	}

	public InputStream getData() {
		return data;
	}

}
