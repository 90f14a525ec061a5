/*
 * Captures device and environment details from a Context once, at construction, and renders them
 * either as a dash-joined string or as a JSON object whose keys follow the server's naming
 * (device_id, system_os, net_status and so on). All fields are strings set in the constructor and
 * never refreshed, so a long-lived instance keeps the network type and locale from the moment it
 * was built.
 */
package com.norbelor.payment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class DeviceInfo implements Serializable {

	private static final long serialVersionUID = 6052268655231655894L;
	private String deviceId;
	private String imei;
	private String imsi;
	private String systemOs;
	private String model;
	private String brand;
	private String networkType;
	private String simCountry;
	private String resolution;
	private String language;
	private String timezone;
	
	private DeviceInfo() {
		
	}
	
	
	public DeviceInfo(Context context) {
		deviceId = com.zaltavik.analysis.device.DeviceInfo.getDeviceKey(context);
		// Any failure in the telephony lookup is swallowed and leaves simCountry null; imei and
		// imsi are assigned empty strings once the service has been obtained.
		try{
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = "";
			imsi = "";
			simCountry = tm.getSimCountryIso();
			}catch(Throwable e){}
		// Joins the release name and API level, e.g. release 11 on API 30 gives "11:30".
		systemOs = Build.VERSION.RELEASE + ":" + Build.VERSION.SDK_INT;
		model = Build.MODEL;
		brand = Build.BRAND;
		try{
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 
			NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
			// With no active network, or when the lookup throws, networkType stays null.
			networkType = activeNetInfo != null ? activeNetInfo.getTypeName() : null;
		}catch(Exception e){}
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		resolution = metrics.widthPixels+"x"+metrics.heightPixels;
		language = Locale.getDefault().getLanguage();
		TimeZone tz = TimeZone.getDefault();
		timezone = "TimeZone " + tz.getDisplayName(false, TimeZone.SHORT) + " Timezone id " + tz.getID();
	}

	@Override
	public String toString() {
		return deviceId + "-" + imei + "-" + imsi + "-" + systemOs + "-" + model + "-" + brand + "-" + networkType + "-" + simCountry
				+"-" + resolution +"-" + language +"-" + timezone;		
	}
	
	public String toJson() {
		// The JSON is built by hand with each value escaped through JSONObject.quote; brand goes
		// under phone_model and model under product_model.
		return "{"+"\"device_id\":" + JSONObject.quote(deviceId) + ",\"imei\":" + JSONObject.quote(imei) + ",\"imsi\":" + JSONObject.quote(imsi) + ",\"system_os\":" + JSONObject.quote(systemOs) + ",\"product_model\":" + JSONObject.quote(model) + ",\"phone_model\":"+ JSONObject.quote(brand) + ",\"net_status\":" + JSONObject.quote(networkType) 
				+ ",\"local_country\":" + JSONObject.quote(simCountry) + ",\"resolution\":" + JSONObject.quote(resolution) + ",\"language\":" + JSONObject.quote(language) + ",\"timezone\":" + JSONObject.quote(timezone) + "}";		
	}

}
