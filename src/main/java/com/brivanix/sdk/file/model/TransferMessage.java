/*
 * Carries a transfer command between devices as JSON. It holds a tag, a command code, a device, a
 * key, an integer parameter, a title and optional file and header MD5 values. fromJson reads back
 * the same short keys that toJson writes.
 */
package com.brivanix.sdk.file.model;

import android.text.TextUtils;

import com.brivanix.sdk.common.log.DmLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferMessage {
	private String title = "";
	
	private int tag;
	private int command;
    private int param;

	private String device;
	private String key;
	
	public String fileMd5;
	public String headerMd5;
	
	
    public TransferMessage(int tag) {
        this.tag = tag;
    }
    
    /**
     * Resets param to 0, so setMessageWithParam must set it afterwards.
     */
    public void setMessage(int cmd, String dev, String key) {
        command = cmd;
        device = dev;
        this.key = key;
        param = 0;
    }
    
    public void setMessageWithParam(int cmd, String dev, String key, int param) {
        setMessage(cmd, dev, key);
        this.param = param;
    }
    
    
    public int getTag() {
		return tag;
	}
    
    public int getCommand() {
		return command;
	}
    public String getDevice() {
		return device;
	}
    public String getKey() {
		return key;
	}
    public int getParam() {
		return param;
	}
    
    public void setTitle(String title) {
		this.title = title;
	}
    
    /**
     * md5 and hMd5 are written only when non-empty. A JSON error is logged and the partly built
     * object is still returned as a string.
     */
    public String toJson() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("tmsg", tag);
            jsonObj.put("cmd", command);
            jsonObj.put("device", device);
            jsonObj.put("key", key);
            jsonObj.put("param", param);
            jsonObj.put("title", title);
            if (!TextUtils.isEmpty(fileMd5)) {
                jsonObj.put("md5", fileMd5);
            }
            if (!TextUtils.isEmpty(headerMd5)) {
                jsonObj.put("hMd5", headerMd5);
            }
       } catch (JSONException e) { DmLogger.debug("DmTransferMessage", e.getMessage());}
        return jsonObj.toString();
        
    }
    
    /**
     * Returns null when the text is not valid JSON, lacks tmsg, or lacks any of cmd, device, key
     * or param. A missing title, md5 or hMd5 becomes an empty string through optString.
     */
    public static TransferMessage fromJson(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            TransferMessage transmsg = null;
            if (jsonObj.has("tmsg")) {
                transmsg = new TransferMessage(jsonObj.getInt("tmsg"));
                transmsg.setMessageWithParam(jsonObj.getInt("cmd"), jsonObj.getString("device"), jsonObj.getString("key"), jsonObj.getInt("param"));
                transmsg.setTitle(jsonObj.optString("title"));
                transmsg.fileMd5 = jsonObj.optString("md5");
                transmsg.headerMd5 = jsonObj.optString("hMd5");
            }
            
            return  transmsg;
     
        } catch(JSONException e) {
             
        }
        return  null;
  }
}
