/*
 * Fetches travel data for a region or road from HTTPS endpoints that take form-style POST
 * parameters and answer with JSON, and keeps most results in shared static fields. Every loader
 * goes through postRequest, which trusts a CA certificate read from the app assets, so appContext
 * must be set before any call. loadViewpoints returns its result, while loadRouteSpeeds, loadCctv
 * and loadEvents replace the contents of segments, cctvList and eventList, and the route-speed
 * load also sets the time totals and area status. Each loader resets errorState to 0 and sets it
 * to 1 on a failure, so the flag describes only the most recent load.
 */
package com.norvato.android.travel;

import android.content.Context;

import app.freeway.RoadSegment;
import app.freeway.TrafficEvent;

import com.norvato.android.traffic.plus.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import traffic.web.StreamUtil;

public class TravelInfo 
{
	/**
	 * Rebuilt in place by loadRouteSpeeds; if parsing fails partway, the entries added before the
	 * failure stay.
	 */
	public static List<RouteInfo> segments = new ArrayList<RouteInfo>();
	static List<RoadSegment> cctvList = new ArrayList<RoadSegment>();
	static List<TrafficEvent> eventList = new ArrayList<TrafficEvent>();
	static Context appContext;
	
	static int totalTravelTime = 0; //travelTime的總和
	static int totalNormalTime = 0;
	static String updateTime = ""; //TravelRouteSpeedTime.jsp內第一筆updateTime
	static String areaStatus = "";
	/**
	 * Stays 0 when the server answers with a non-200 status, because postRequest then returns null
	 * without setting it.
	 */
	public static int errorState = 0; //錯誤代碼
	
	public static LinkedHashMap<String, List<RouteInfo>> loadViewpoints(String selectedArea, String version)
	{
		errorState = 0;
		// An area name not in this map gives null, which the parameter builder appends as the text
		// null.
		Map<String, String> area2Code = new HashMap<String, String>();
		area2Code.put("北部", "N");
		area2Code.put("中部", "C");
		area2Code.put("東部", "E");
		area2Code.put("南部", "S");
		
		String[] params = { "area", "version" };
		String[] paramVals = { area2Code.get(selectedArea), version };
				
		String body = postRequest("https://trafficinfo.example/TrafficInfo/AndroidData/v4/travel/TravelAreaName.jsp?", params, paramVals);
		
		// Insertion order keeps viewpoints in the order the response first lists them; the map is
		// empty when the body is null.
		LinkedHashMap<String, List<RouteInfo>> viewpoints = new LinkedHashMap<String, List<RouteInfo>>();
		if (body != null) {
			
			try {
				JSONObject rootObj = new JSONObject(body);
				JSONArray array = rootObj.getJSONArray("travelAreaName");
				for (int i = 0; i < array.length(); i++) 
				{
					JSONObject obj = array.getJSONObject(i);
					String name = obj.getString("viewpoint");
					
					List<RouteInfo> list;
					RouteInfo item;
					// Rows sharing a viewpoint are grouped: the first row creates the list, later
					// rows append to it, and putting an existing key again keeps its original
					// position.
					if (!viewpoints.containsKey(name)) {
						list = new ArrayList<RouteInfo>();
						item = new RouteInfo(obj.getString("code"), obj.getString("sno"),
								   obj.getString("viewpointName"), obj.getString("viewpointKm"),
								   obj.getString("viewpointMidPoint"));
						list.add(item);
					} else {
						list = viewpoints.get(name);						 
						item = new RouteInfo(obj.getString("code"), obj.getString("sno"),
											obj.getString("viewpointName"), obj.getString("viewpointKm"),
											obj.getString("viewpointMidPoint"));
						list.add(item);
					}
					viewpoints.put(name, list);					
				}
			} catch (Exception e) {
				
				// Rows parsed before the failure stay in the returned map.
				e.printStackTrace();
				System.out.println("travelareaname exception");
				errorState = 1;
			}
		}
		
		return viewpoints;
	}
	
	public static void loadRouteSpeeds(String roadID, String uuid, String GPSX, String GPSY)
	{		
		errorState = 0;
		String[] params = { "roadID", "uuid", "GPSX", "GPSY" };
		String[] paramVals = { roadID, uuid, GPSX, GPSY };
				
		String body = postRequest("https://trafficinfo.example/TrafficInfo/AndroidData/v2/travel/TravelRouteSpeedTime.jsp?", params, paramVals);
		
		// Cleared before the body is checked, so a failed request leaves segments empty, whereas
		// cctvList and eventList keep their old entries.
		segments.clear();
		String color;
		int imgID;
		if (body != null) 
		{
			try {
				JSONObject rootObj = new JSONObject(body);
				JSONArray array = rootObj.getJSONArray("travelAreaRoute");
				// Reset only after the travelAreaRoute array is found; if the body is null or not
				// JSON, the previous totals and updateTime remain.
				totalTravelTime = 0;
				totalNormalTime = 0;
				updateTime = "";
				for (int i = 0; i < array.length(); i++) 
				{
					JSONObject obj = array.getJSONObject(i);
					color = obj.getString("status");
					// Any status other than green, yellow or red, for example an empty string,
					// gets the no-speed background.
					if ("green".equals(color))
						imgID = R.drawable.smooth_se_back;
					else if ("yellow".equals(color))
						imgID = R.drawable.ok_se_back;
					else if ("red".equals(color))
						imgID = R.drawable.crowd_se_back;
					else imgID = R.drawable.no_speed_se_back;
					
					// For example, rows with travelTime 5 and 7 give a totalTravelTime of 12.
					totalTravelTime += obj.getInt("travelTime");
					totalNormalTime += obj.getInt("normalTravelTime");
					// Only the first row's updateTime is kept here; later rows keep theirs only in
					// their own RouteInfo.
					if (updateTime.equals(""))
						updateTime = obj.getString("updateTime");
					
					RouteInfo item = new RouteInfo(obj.getInt("sno"), obj.getInt("normalTravelTime"),
												   obj.getInt("travelTime"), obj.getString("updateTime"),
												   obj.getInt("sampleSize"), imgID, color);
					segments.add(item);
				}
				// Read after the loop, so if this key is missing, every segment is already added
				// when the exception sets errorState.
				areaStatus = rootObj.getString("travelAreaRouteStatus");
				
			} catch (Exception e) {
				
				e.printStackTrace();
				System.out.println("travelroutespeedtime exception");
				errorState = 1;
			}
		}
						
	}
	
	public static void loadCctv(String roadID)
	{		
		errorState = 0;
		String[] params = { "roadID"};
		String[] paramVals = { roadID };
				
		String body = postRequest("https://trafficinfo.example/TrafficInfo/AndroidData/v1/travel/TravelRouteCctv.jsp?", params, paramVals);		
		if (body != null) 
		{
			try {
				JSONObject rootObj = new JSONObject(body);
				
				// Cleared only once the body parses as JSON, so a failed request keeps the
				// previous cameras.
				cctvList.clear();
				JSONArray array = rootObj.getJSONArray("info");
				for (int i = 0; i < array.length(); i++) 
				{
					JSONObject obj = array.getJSONObject(i);
					RoadSegment item = new RoadSegment(obj.getInt("sno"), obj.getString("roadName"), obj.getString("url"), 
												   obj.getString("name"), obj.getInt("cctv_id"));
					cctvList.add(item);
				}
				
			} catch (Exception e) {
				
				e.printStackTrace();
				System.out.println("cctv exception");
				errorState = 1;
			}
		}
						
	}
	
	public static void loadEvents(String roadID)
	{		
		errorState = 0;
		String[] params = { "roadID"};
		String[] paramVals = { roadID };
				
		String body = postRequest("https://trafficinfo.example/TrafficInfo/AndroidData/v1/travel/TravelRouteEvent.jsp?", params, paramVals);		
		if (body != null) 
		{
			try {
				JSONObject rootObj = new JSONObject(body);
				
				// As with the cameras, old events survive a failed request or a body that is not
				// JSON.
				eventList.clear();
				JSONArray array = rootObj.getJSONArray("info");
				for (int i = 0; i < array.length(); i++) 
				{
					JSONObject obj = array.getJSONObject(i);
					
					TrafficEvent item = new TrafficEvent(obj.getInt("sno"), obj.getString("roadName"), obj.getString("event"), 
												         obj.getString("time"), obj.getString("e_type"));
					eventList.add(item);
				}
				
			} catch (Exception e) {
				
				e.printStackTrace();
				System.out.println("event exception");
				errorState = 1;
			}
		}
						
	}
	
	// ssl connection for accessing https url
	private static String postRequest(String urlStr, String[] parms, String[] vals)
	{
		String body = null;
		InputStream responseIs = null;
		PrintWriter writer = null;
		HttpsURLConnection conn = null;
		URL url = null;
		InputStream caInput = null;
		
		try {				
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// If appContext was never set, this throws a NullPointerException, which the catch
			// below turns into errorState 1 and a null result.
			caInput = appContext.getAssets().open("PublicCA_64.crt");
	    	Certificate ca = cf.generateCertificate(caInput);
	        String keyStoreType = KeyStore.getDefaultType();
	        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
	        keyStore.load(null, null);
	        // A key store holding only this CA makes the trust manager accept servers whose chains
	        // lead to it, instead of the system roots.
	        keyStore.setCertificateEntry("ca", ca);
	        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
	        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
	        tmf.init(keyStore);
	        SSLContext context = SSLContext.getInstance("SSL");
	        context.init(null, tmf.getTrustManagers(), null);
			
			url = new URL(urlStr);
			conn = (HttpsURLConnection) url.openConnection();
			conn.setSSLSocketFactory(context.getSocketFactory());
			conn.setRequestMethod("POST");
			// Connect timeout 22 seconds, read timeout 30 seconds.
			conn.setConnectTimeout(22000);
			conn.setReadTimeout(30 * 1000);
			conn.setDoOutput(true);
		 
			// prepare params
			String delimiter = "&";
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < parms.length; i++) 
			{
				// For example, parms {roadID} and vals {12} build roadID=12&, and the trailing &
				// is cut below.
				sb.append(parms[i]).append("=").append(vals[i]).append(delimiter);
			}
			
			String params = sb.toString();
		    // Empty arrays give an empty string, which is sent unchanged.
		    if (!params.equals(""))
		    	params = params.substring(0, params.length() - delimiter.length());
		    
		    writer = new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), "utf-8"));
		    writer.print(params);
		    writer.flush();
		    
		  //Get Response
			int responseCode = conn.getResponseCode();		
		    // Any other status leaves body null without setting errorState.
		    if (responseCode == HttpsURLConnection.HTTP_OK)// 連線OK
		    {
		    	responseIs = conn.getInputStream();
		    	body = StreamUtil.readStreamAsString(responseIs);
		    	// Strips surrounding whitespace and every newline before callers parse the text as
		    	// JSON.
		    	body = body.trim().replace("\n", "");
		    }
		    else System.out.println("UpdateTravelAreaInfo responseCode =" + responseCode);
			
		} catch (Exception e) {
			
			// Any failure, such as a missing certificate asset or a timeout, returns null.
			errorState = 1;
			e.printStackTrace();
			System.out.println("handleHttpRequest failed ");
		} finally {			
			try {	
				// All closes share one try, so an IOException from one close skips the ones after
				// it.
				if (conn != null)
					conn.disconnect();
				if (writer != null)
					writer.close();
				if (responseIs != null)
					responseIs.close();
				if (caInput != null)
					caInput.close();
			} catch (IOException e) {
				
				e.printStackTrace();
			}
		}
		
		return body;
	}
	
	//依序更新CCTV、事件與路段速度
	public static void refreshTravelInfo(String roadID, String uuid, String GPSX, String GPSY)
	{
		System.out.println("get TravelArea info:" + roadID);
		errorState = 0;
		// Each loader resets errorState first, so after this call it reflects only
		// loadRouteSpeeds, and failures in loadCctv and loadEvents are overwritten.
		loadCctv(roadID);
		loadEvents(roadID);
		loadRouteSpeeds(roadID, uuid, GPSX, GPSY);
	}

}
