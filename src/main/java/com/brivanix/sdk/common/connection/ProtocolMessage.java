/*
 * Holds one message of the USER or FSP protocol, either built for sending or parsed from received
 * text. To send, the first constructor, setProtocol, setVersion and the content setters prepare
 * it, and toJsonString writes the text; without the two setters the header reads "null". A
 * received text goes through the parsing constructor, and only that path can set valid, so
 * isFspMessage is false for any built message. toFspMessage copies method, to, from, seq,
 * contentType and content into an FspMessage.
 */
package com.brivanix.sdk.common.connection;

import com.brivanix.sdk.common.log.DmLogger;
import com.brivanix.sdk.config.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Envelope of USER and FSP notices. Text form: "Protocol:&lt;protocol&gt;/&lt;version&gt;", a newline, then the JSON
 * object {method, to, from, seq, contentType, content}.
 */
public class ProtocolMessage {

	private String protocol;
	private String version;
	private String method;
	private String to;
	private String from;
	private int seq;
	private String contentType;
	private JSONArray content;
	private boolean valid;

	public ProtocolMessage(String method, String to, String from, int seqNo) {
		this.method = method;
		this.to = to;
		this.from = from;
		this.seq = seqNo;
	}

	/** Parses a received text; the message is invalid when the text lacks the prefix or does not parse. */
	public ProtocolMessage(String message, String protocol, String version, String prefix) {
		this.protocol = protocol;
		this.version = version;
		// Only the prefix and the presence of a newline are checked; the protocol and version kept
		// are those passed in, not those in the header line.
		if (message == null || !message.startsWith(prefix) || message.indexOf('\n') < 0) {
			return;
		}
		try {
			JSONObject jo = new JSONObject(message.substring(message.indexOf('\n') + 1));
			// method is required, so its absence throws and leaves the message invalid; the other
			// fields fall back to null, or 0 for seq.
			method = jo.getString("method");
			to = jo.optString("to", null);
			from = jo.optString("from", null);
			seq = jo.optInt("seq");
			contentType = jo.optString("contentType", null);
			content = jo.optJSONArray("content");
			valid = true;
		} catch (JSONException e) {
			if (AppConfig.DEBUG) DmLogger.debug("ProtocolMessage", "not a " + protocol + " message: " + e.getMessage());
		}
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getMethod() {
		return method;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setContent(JSONArray content) {
		this.content = content;
	}

	public void addContent(JSONObject item) {
		if (content == null) {
			content = new JSONArray();
		}
		content.put(item);
	}

	public JSONArray getContents() {
		return content;
	}

	public String getDestination() {
		return to;
	}

	public String getFrom() {
		return from;
	}

	/** The content type, which says what the message is about. */
	public String getSubject() {
		return contentType;
	}

	public boolean isValidMessage() {
		return valid;
	}

	public boolean isFspMessage() {
		return valid && "FSP".equals(protocol);
	}

	public FspMessage toFspMessage() {
		FspMessage msg = new FspMessage(method, to, from, seq);
		msg.setContentType(contentType);
		msg.setContent(content);
		return msg;
	}

	public String toJsonString() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("method", method);
			// org.json drops a key whose value is null, so unset fields are left out of the text
			// and read back as null.
			jo.put("to", to);
			jo.put("from", from);
			jo.put("seq", seq);
			jo.put("contentType", contentType);
			jo.put("content", content);
		} catch (JSONException e) {
			DmLogger.error("ProtocolMessage", e.getMessage());
		}
		return "Protocol:" + protocol + "/" + version + "\n" + jo.toString();
	}
}
