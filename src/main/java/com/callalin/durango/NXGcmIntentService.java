/*
 * Handles push messages for the account SDK and sends each one either into Unity or to a system
 * notification. notify first tries to deliver the message as JSON to the Unity object "NPAccount".
 * If that throws and the message is not forced, a system notification is shown instead; a forced
 * message always gets a system notification. onLocalPush makes the same choice based on whether
 * the app is in the foreground, and the two static converters build the JSON that is sent.
 */
package com.callalin.durango;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import kr.co.nexon.mdev.log.NXLog;
import kr.co.nexon.npaccount.gcm.NXBaseGcmIntentService;

import org.json.JSONException;
import org.json.JSONObject;

public class NXGcmIntentService extends NXBaseGcmIntentService {
	public NXGcmIntentService() {
        super("NXGcmIntentService", true);
		NXLog.debug("NXGcmNoti : NXGcmIntentService");
    }
   
	protected void onHandleIntent(Intent intent) {
		super.onHandleIntent(intent);
    	NXLog.debug("NXGcmNoti : Unity onHandleIntent");
	}

	protected void notify(NXNotification noti) {
    	NXLog.debug("NXGcmNoti : Unity sendNotification");
		// The flag is read before the try so both catch blocks and the check after them can use
		// it. A forced message whose delivery also failed is shown only once, by that final check.
		boolean is_force = noti.isForce;
		
    	try
    	{
    		NXLog.debug("NXGcmNoti : Unity sendMessage");
			UnityPlayer.UnitySendMessage("NPAccount", "OnReceiveNotification", ConvertToJsonString(noti));
    	}
		catch(java.lang.UnsatisfiedLinkError e)
		{
			// UnsatisfiedLinkError is an Error, not an Exception, so the catch below would not
			// catch it. It is thrown when the native code behind UnitySendMessage is not loaded.
			e.printStackTrace();
			if(is_force == false)
				sendNotification(this,noti);			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(is_force == false)
				sendNotification(this,noti);			
		}
    	if(is_force){	//강제 노티
    		sendNotification(this,noti);
    	}
    	
    }
    
    public static void onLocalPush(Context context, Bundle message) {
    	NXLog.debug("NXGcmNoti : Unity onLocalPush");
    	NXNotification msg = new NXNotification(context, message);
    	
    	if(isRunningForeground(context) == true)
    	{
    		NXLog.debug("NXGcmNoti : Unity sendMessage");
    		// Foreground delivery sends metaString as it is, not the JSON built by
    		// ConvertToJsonString in notify.
    		UnityPlayer.UnitySendMessage("NPAccount", "OnReceiveNotification", msg.metaString);    		
    	} else {
    		sendNotification(context, msg);
    	}
    }	

    /**
     * Nested HashMaps become nested JSONObjects through recursion, and every other value is stored
     * as its toString(). For example, {a=1, b={c=true}} becomes {"a":"1","b":{"c":"true"}}, so
     * numbers and booleans reach Unity as strings. A null value throws NullPointerException.
     */
    public static JSONObject ConvertHashMapToJSONObject(HashMap<String, Object> map){
    	//중첩된 HashMap은 재귀로 변환
    	JSONObject jsonobj = new JSONObject();
    	    	    	
    	for(Map.Entry<String, Object> entry : map.entrySet())    	
		{
    		String key = entry.getKey();
    		Object val = entry.getValue();
    		      		
    		if(val instanceof HashMap<?, ?>){    			
    			try {
					jsonobj.put(key, ConvertHashMapToJSONObject((HashMap<String, Object>)val));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
    			
    		}
    		else {
    			try {
					jsonobj.put(key, val.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
    		}    		    		
		}    		    	    	
    	return jsonobj;
    }
   
    public static String ConvertToJsonString(NXNotification msg) {
		JSONObject jsonobj = new JSONObject();
		//object를 json object로 바꾸기 위한 준비
		try {
			jsonobj.put("msgType", msg.type);
			jsonobj.put("senderNPSN", msg.sender);
			jsonobj.put("message", msg.message.toString());
			jsonobj.put("meta",  ConvertHashMapToJSONObject(msg.metaMap));
		} catch (JSONException e) {
			e.printStackTrace();
		} 		
		// If put throws JSONException, the keys added before it are kept and this partial object
		// is returned as a string.
		return jsonobj.toString();
    } 
}
