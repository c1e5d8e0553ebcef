/*
 * Base class for helpers dispatched by AosNative.RecvMessage. InitMethods maps method names to
 * reflective Method objects for GetMethod, and lifecycle hooks default to no-ops.
 */
package com.solnevio.dmaosnative;

import android.content.Intent;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

public class DMBaseClass
{
	protected AosNative							act;
	public Map 									methods = new HashMap();
	
	protected void InitMethods(AosNative act)
	{
		this.act = act;
		
		// Lists only the runtime subclass's own methods; overloads share a name, so only one
		// survives.
		Method[] mets = getClass().getDeclaredMethods();
		for( Method met : mets )
		{
			methods.put(met.getName(), met);
		}
	}
	
	public Method GetMethod(String name)
	{
		if(methods.containsKey(name))
		{
			return (Method)methods.get(name);
		}
		
		return null;
	}
	protected void onDestroy(){}
	public void onActivityResult(int requestCode, int resultCode, Intent intent){}
	public void onRestart(){}
	
	public JSONObject MakeJson(JSONObject dic)
	{
		JSONObject json = new JSONObject();
		// Echoes the request's "recive" and "method" into the reply.
		json.put("recive", (String)dic.get("recive"));
		json.put("method", (String)dic.get("method"));
		
		return json;
	}
}
