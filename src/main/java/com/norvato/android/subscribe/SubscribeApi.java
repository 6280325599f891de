/*
 * Sends form-encoded HTTPS POST calls to a subscription traffic service and keeps the parsed
 * results of a route query in static lists shared across the app. Every call goes through request,
 * which trusts a CA certificate read from the app assets through the static context field, so that
 * field must be set first. fetchSpeedInfo and fetchFusionInfo load CCTV, events and CMS messages
 * for the current routeId before the speed step. The speed step builds one RoadSegment per
 * returned segment and attaches the CCTV and events whose id matches its sno. errorFlag reports
 * whether the last step failed, and reset clears the shared results.
 */
package com.norvato.android.subscribe;

import android.annotation.SuppressLint;
import android.content.Context;

import com.norvato.android.traffic.plus.R;

import app.torrotia.RoadSegment;
import app.freeway.TrafficEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import traffic.web.MapPoint;
import traffic.web.StreamUtil;

@SuppressLint("SimpleDateFormat")
public class SubscribeApi {
	/**
	 * Filled by the speed loaders with one entry per segment, and replaced as a whole only after a
	 * whole response parses.
	 */
	static List<RoadSegment> routeSpeeds = new ArrayList<RoadSegment>();
	static List<app.freeway.RoadSegment> cctvList = new ArrayList<app.freeway.RoadSegment>();
	static List<TrafficEvent> eventList = new ArrayList<TrafficEvent>();
	static List<TrafficEvent> cmsList = new ArrayList<TrafficEvent>();
	/**
	 * gpsXList and gpsYList get one value per speed segment in response order, so index i in both
	 * lists is the same point.
	 */
	static List<Double> gpsXList = new ArrayList<Double>();
	static List<Double> gpsYList = new ArrayList<Double>();
	/**
	 * Time string from the last speed response; blanked before each speed parse and by reset.
	 */
	static String time = "";

	/**
	 * Like the other wrappers here, returns the response body with line feeds removed, or null
	 * when the server does not answer 200 or the call throws.
	 */
	public static String authorize(String sn) { 
		return request("https://api.example/TrafficInfo/AndroidData/AppAuthorize.jsp?",
				new String[] { "id" }, 
				new String[] { 
				sn}); 
	} 
	
	public static String checkoutAuthorize(String token) { 
		return request("https://api.example/TrafficInfo/AndroidData/AppCheckoutAuthorize.jsp?",
				new String[] { "token" }, 
				new String[] { token }); 
	} 

	public static String deleteRoute(String routeId,String token) { 
		return request("https://api.example/TrafficInfo/AndroidData/v2/subscribe/DeleteSubscribeRoute.jsp?",
				new String[] { "deleteRouteID" ,"token"}, 
				new String[] { routeId,token}); 
	} 
	
	public static String sortRoutes(String routeId,String token) { 
		return request("https://api.example/TrafficInfo/AndroidData/v2/subscribe/SortSubscribeRoute.jsp?",
				new String[] { "sortRouteID" ,"token"}, 
				new String[] { routeId,token}); 
	} 
	
	/**
	 * Sends the points as five parallel lists, each value followed by ";" (two points give gpsX
	 * "x1;x2;"), plus the current time as bookDate and userId, loginAuth and token read from
	 * SubscribeList. The reply is discarded, so a thrown failure shows only in errorFlag and a
	 * non-200 reply not at all.
	 */
	public static void addRoute(List<MapPoint> mapPoints,String routeName) {
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		String datetime = "";
		String speed = "";
		String gpsDir = "";
		String gpsX = "";
		String gpsY = "";
		for (MapPoint pt: mapPoints){
			gpsX = gpsX + pt.getGpsX() + ";";
			gpsY = gpsY + pt.getGpsY() + ";";
			datetime = datetime + pt.getDatetime() + ";";
			speed = speed + pt.getSpeed() + ";";
			gpsDir = gpsDir + pt.getGpsDir() + ";";
		}
		
		request("https://api.example/TrafficInfo/AndroidData/v3/subscribe/AddSubscribeRoute.jsp?",
				new String[] { "gpsX" ,"gpsY","datetime","speed","gpsDir","routeName","uId","bookDate","source","account_source","token"}, 
				new String[] { gpsX,gpsY,datetime,speed,gpsDir,routeName,SubscribeList.userId,
			                   formatter.format(new Date()),"android",
			                   SubscribeList.loginAuth,SubscribeList.token
		                     }); 
	} 
	
	
	/**
	 * The arguments are not in field order: sn goes to chtId, accountType to bind_source, and
	 * accountId to bindAccount.
	 */
	public static String bindAccount(String sn,String accountId,String accountType,String token) { 
		return request("https://api.example/TrafficInfo/AndroidData/v2/subscribe/AddSubscribeAccountBind.jsp?",
				new String[] { "chtId","bind_source","bindAccount","token"}, 
				new String[] { sn,accountType,accountId,token}); 
	} 
	
	
	/**
	 * Arguments are reordered as in bindAccount: accountType is sent as bind_source and accountId
	 * as bindAccount.
	 */
	public static String unbindAccount(String accountId,String accountType,String token) { 
		return request("https://api.example/TrafficInfo/AndroidData/v2/subscribe/CancelSubscribeAccountBind.jsp?",
				new String[] { "bind_source","bindAccount","token"}, 
				new String[] { accountType,accountId,token}); 
	} 

	/**
	 * Set to 1 when request throws or a loader cannot parse its reply; each loader and each
	 * request set it back to 0 first, so it describes only the most recent step.
	 */
	public static int errorFlag = 0;
	/**
	 * Builds a TLS socket factory whose trust store holds only the asset certificate, POSTs the
	 * parameters as a form body and reads the reply. A non-200 status yields null with errorFlag
	 * left at 0; any exception, including a null context, a missing asset or a null value, yields
	 * null with errorFlag 1. params and values are read by the same index, so values needs at
	 * least as many entries as params.
	 */
	private static String request(
			String urlStr, String[] params, String[] values) {
		String result = null; 
		
		OutputStream output = null;
		InputStream input = null;
		InputStream caInput = null;
		errorFlag = 0;
		try {
			// Load CAs from an InputStream
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// context here is the static field at the end of the class; the local SSLContext with
			// the same name is declared further down and is not yet in scope.
			caInput = context.getAssets().open("PublicCA_64.crt");
			
			Certificate ca = cf.generateCertificate(caInput);
			
			// Create a KeyStore containing our trusted CAs
			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			// Loading with null input creates an empty keystore, so the asset CA becomes its only
			// entry.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);
			
			// Create a TrustManager that trusts the CAs in our KeyStore
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(keyStore);
			
			// Create an SSLContext that uses our TrustManager
			SSLContext context = SSLContext.getInstance("SSL");
			context.init(null, tmf.getTrustManagers(), null);
			
			//https connection
						
			URL url = new URL(urlStr);
			HttpsURLConnection conn = (HttpsURLConnection )url.openConnection();
			
			// Tell the URLConnection to use a SocketFactory from our SSLContext
			conn.setSSLSocketFactory(context.getSocketFactory());
			
			conn.setRequestMethod("POST"); 
			
			// Timeouts are in milliseconds: 22 s to connect, 30 s to read.
			conn.setConnectTimeout(22000); 
			conn.setReadTimeout(30000);  
			conn.setDoOutput(true);

			String sendInfo = "";
			for(int i=0;i<params.length;++i){				
				// Example: params {"routeID","uuid"} with values {"7","u1"} builds
				// "routeID=7&uuid=u1&". Values are form-encoded (UTF-8), so "A&B" stays one value.
				sendInfo += params[i] + "=" + URLEncoder.encode(values[i], "UTF-8") +"&";
			}
			// Drops the trailing "&", so "routeID=7&uuid=u1&" becomes "routeID=7&uuid=u1"; an
			// empty params array sends an empty body.
			if(!sendInfo.equals(""))sendInfo = sendInfo.substring(0, sendInfo.length()-1);
			output = conn.getOutputStream();
			output.write(sendInfo.getBytes());  
			output.flush();
			int code = conn.getResponseCode();
			if(code == HttpURLConnection.HTTP_OK){
				input = conn.getInputStream();
				result = StreamUtil.readStreamAsString(input);
				// Trimming and removing line feeds lets callers pass the body straight to
				// JSONObject; carriage returns inside the body are kept.
				result = result.trim().replace("\n", "");
			}
			else{
				System.out.println("GetSubscribeRoadInfo responseCode ="+code); 
				result = null;
			}
		}catch (Exception e) {	
			errorFlag = 1;
			e.printStackTrace();
			System.out.println("handleHttpRequest failed ");
		}finally {
			try{
				if(output!=null){output.close();}
				if(input!=null){input.close();}
				if(caInput!=null){caInput.close();}
			}catch(IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	/**
	 * routeId, plus account for the CCTV and CMS calls, must be set before fetching; routeName is
	 * overwritten by each speed response.
	 */
	public static String routeId = "";
	public static String routeName = "";
	public static String account = "";
	/**
	 * Requests per-segment speeds for routeId at the given position and turns each item of "info"
	 * into a RoadSegment. time, gpsXList and gpsYList are cleared before the items are read, but
	 * routeSpeeds is replaced only when every item parses, so a bad item leaves the old segments
	 * next to partly filled coordinate lists.
	 */
	private static void loadSpeed(String uuid,String lat,String lon){
		errorFlag = 0;
		String response = request("https://api.example/TrafficInfo/AndroidData/v4/subscribe/SubscribeRouteSpeed.jsp?", 
			     new String[] { "routeID","uuid","GPSX","GPSY"}, 
			     new String[] { routeId,uuid,lat,lon}); 

		if(response != null){
			try{
				JSONObject jsob = new JSONObject(response); 
				
				JSONArray jsonArray = null;
				time = "";
				List<RoadSegment> roads = new ArrayList<RoadSegment>();
				gpsXList.clear();
				gpsYList.clear();
					time = jsob.getString("time");
					routeName = jsob.getString("routeName");
					jsonArray = jsob.getJSONArray("info");
					for (int idx=0; idx<jsonArray.length(); idx++) {						
						JSONObject item = jsonArray.getJSONObject(idx);
						gpsXList.add(item.getDouble("gpsX"));
						gpsYList.add(item.getDouble("gpsY"));	
						
						String speed = "";
						String roadType = item.getString("roadType");
						String roadSpeed_str = "";
						int imageVal = 0;
				        // Example: a roadSpeed of 20 on an "R" road falls in the 15 to 29 band and
				        // gets speed_y, while the same 20 on any other road is under 40 and gets
				        // speed_r.
				        int roadSpeed = item.getInt("roadSpeed");     
				        roadSpeed_str = roadSpeed+"";
				        
				        // road type "R" uses lower speed thresholds than other roads; negative speed means no value
						if(roadType.equals("R")){
							if((roadSpeed >= 0)){
								if((roadSpeed < 15) ){
								   imageVal = R.drawable.speed_r;
								   speed = roadSpeed_str;  
								} 
								else if(((roadSpeed >= 15) &  (roadSpeed < 30)) ){
								   speed = roadSpeed_str;	
								   imageVal = R.drawable.speed_y;
								} 
								else if((roadSpeed >= 30)){
								   imageVal = R.drawable.speed_g;
								   speed = roadSpeed_str;
								}
							}
							else{
								// Shows two spaces as the speed text together with the gray icon.
								speed = "  ";
								imageVal = R.drawable.speed_gray;
							}
						}
						else{
							// Other roads use the bands below 40, 40 to 59, 60 to 79 and 80 up, so
							// 65 gives speed_y with the text "65".
							if(roadSpeed >= 0){	
								if((roadSpeed < 40)){
								   imageVal = R.drawable.speed_r;
								   speed = roadSpeed_str;  
								} 
								else if((roadSpeed >= 40) & (roadSpeed < 60)){                                                                      
								   imageVal = R.drawable.speed_o;
								   speed = roadSpeed_str; 
								}
								else if((roadSpeed >= 60) & (roadSpeed < 80)){                                                                      
								   imageVal = R.drawable.speed_y;
								   speed = roadSpeed_str; 
								}
								else if((roadSpeed >= 80)){
								   imageVal = R.drawable.speed_g;
								   speed = roadSpeed_str;
								}
							}
							else{
								speed = "  ";
								imageVal = R.drawable.speed_gray;
							}
						}
						// sno links the segment to the CCTV, event and CMS entries loaded before
						// this call; if those lists are empty, the segment gets none.
						int sno = item.getInt("sno");
						List<app.freeway.RoadSegment> cctvs = new ArrayList<app.freeway.RoadSegment>();
						for(app.freeway.RoadSegment cctv:cctvList){
							if( cctv.getId()== sno){
								cctvs.add(cctv);
							}
						}
						
						List<TrafficEvent> events = new ArrayList<TrafficEvent>();
						for(TrafficEvent event:eventList){							
							if( event.getId()== sno){
								events.add(event);
							}
						}						
						// CMS messages join the same event list, after the incident events.
						for(TrafficEvent event:cmsList){							
							if( event.getId()== sno){
								events.add(event);
							}
						}
						// "F" and "H" get the two freeway icons, and every other road type gets
						// the road icon.
						int img = roadType.equals("F")? R.drawable.freeway_green_w:
							      roadType.equals("H")? R.drawable.freeway_red_w:
							                            R.drawable.road_coffee_w;
						
					   // the last segment is shown without speed, CCTV or events
					   if(idx==jsonArray.length()-1){					   	
					   	    // removeAll with the list itself empties it.
					   	    cctvs.removeAll(cctvs);
							events.removeAll(events);
							imageVal = R.drawable.nodata;
							speed = "";
					   }	
					   
						roads.add(new RoadSegment(item.getString("roadName"),speed,imageVal,cctvs,events,img));
					}
				
				// Refills the shared list in place, so code holding the routeSpeeds reference sees
				// the new segments.
				routeSpeeds.clear();
				routeSpeeds.addAll(roads);	
			}catch (Exception e) {
				e.printStackTrace();
				errorFlag = 1;
				System.out.println("speed exception");
			}
		}
	}
	
	/**
	 * Parses exactly like loadSpeed but calls the fusion endpoint and uses the speed_fusion icon
	 * set; a change to the bands, matching or last-segment rule has to be made in both methods.
	 */
	private static void loadFusionSpeed(String uuid,String lat,String lon){
		errorFlag = 0;
		String response = request("https://api.example/POC/PhoneData/v1/fusionSpeed/SubscribeRouteFusionSpeed.jsp?", 
			     new String[] { "routeID","uuid","GPSX","GPSY"}, 
			     new String[] { routeId,uuid,lat,lon}); 

		if(response != null){
			try{
				JSONObject jsob = new JSONObject(response); 
				
				JSONArray jsonArray = null;
				time = "";
				List<RoadSegment> roads = new ArrayList<RoadSegment>();
				gpsXList.clear();
				gpsYList.clear();
					time = jsob.getString("time");
					routeName = jsob.getString("routeName");
					jsonArray = jsob.getJSONArray("info");
					// The same clearing and replacement rules as in loadSpeed apply here.
					for (int idx=0; idx<jsonArray.length(); idx++) {						
						JSONObject item = jsonArray.getJSONObject(idx);
						gpsXList.add(item.getDouble("gpsX"));
						gpsYList.add(item.getDouble("gpsY"));	
						
						String speed = "";
						String roadType = item.getString("roadType");
						String roadSpeed_str = "";
						int imageVal = 0;
				        int roadSpeed = item.getInt("roadSpeed");     
				        roadSpeed_str = roadSpeed+"";
				        
				        // road type "R" uses lower speed thresholds than other roads; negative speed means no value
						if(roadType.equals("R")){
							if((roadSpeed >= 0)){
								if((roadSpeed < 15) ){
								   imageVal = R.drawable.speed_fusion_r;
								   speed = roadSpeed_str;  
								} 
								else if(((roadSpeed >= 15) &  (roadSpeed < 30)) ){
								   speed = roadSpeed_str;	
								   imageVal = R.drawable.speed_fusion_y;
								} 
								else if((roadSpeed >= 30)){
								   imageVal = R.drawable.speed_fusion_g;
								   speed = roadSpeed_str;
								}
							}
							else{
								speed = "  ";
								imageVal = R.drawable.speed_fusion_gray;
							}
						}else{
							if(roadSpeed >= 0){	
								if((roadSpeed < 40)){
								   imageVal = R.drawable.speed_fusion_r;
								   speed = roadSpeed_str;  
								} 
								else if((((roadSpeed >= 40) & (roadSpeed < 60)))){                                                                      
								   imageVal = R.drawable.speed_fusion_o;
								   speed = roadSpeed_str; 
								}
								else if((roadSpeed >= 60) & ((roadSpeed < 80))){                                                                      
								   imageVal = R.drawable.speed_fusion_y;
								   speed = roadSpeed_str; 
								}
								else if((roadSpeed >= 80)){
								   imageVal = R.drawable.speed_fusion_g;
								   speed = roadSpeed_str;
								}
							}
							else{
								speed = "  ";
								imageVal = R.drawable.speed_fusion_gray;
							}
						}
						int sno = item.getInt("sno");
						List<app.freeway.RoadSegment> cctvs = new ArrayList<app.freeway.RoadSegment>();
						for(app.freeway.RoadSegment cctv:cctvList){
							if( cctv.getId()== sno){
								cctvs.add(cctv);
							}
						}
						
						List<TrafficEvent> events = new ArrayList<TrafficEvent>();
						for(TrafficEvent event:eventList){							
							if( event.getId()== sno){
								events.add(event);
							}
						}						
						for(TrafficEvent event:cmsList){							
							if( event.getId()== sno){
								events.add(event);
							}
						}
						int img = roadType.equals("F")? R.drawable.freeway_green_w:
							      roadType.equals("H")? R.drawable.freeway_red_w:
							                            R.drawable.road_coffee_w;
						
					   // the last segment is shown without speed, CCTV or events
					   if(idx==jsonArray.length()-1){					   	
					   	    cctvs.removeAll(cctvs);
							events.removeAll(events);
							imageVal = R.drawable.nodata;
							speed = "";
					   }	
					   
						roads.add(new RoadSegment(item.getString("roadName"),speed,imageVal,cctvs,events,img));
					}
				
				// Replaced in place only after all items parse, as in loadSpeed.
				routeSpeeds.clear();
				routeSpeeds.addAll(roads);	
			}catch (Exception e) {
				e.printStackTrace();
				errorFlag = 1;
				System.out.println("speed exception");
			}
		}
	}
	/**
	 * Replaces eventList with the events for routeId. The list is cleared only after the body
	 * parses as JSON, so an unparsable reply keeps the old events, while a bad item leaves the
	 * list partly filled.
	 */
	private static void loadEvents(){
		errorFlag = 0;
		String response = request("https://api.example/TrafficInfo/AndroidData/v4/subscribe/SubscribeRouteEvent.jsp?", 
			     new String[] { "routeID"},
			     new String[] { routeId}); 

		if(response != null){
			try{
				JSONObject jsob = new JSONObject(response); 
				
				JSONArray jsonArray = null;
				eventList.clear();
				jsonArray = jsob.getJSONArray("info");
				for (int idx=0; idx<jsonArray.length(); idx++) {						
					JSONObject item = jsonArray.getJSONObject(idx);																	
					eventList.add(new TrafficEvent(item.getInt("sno"),item.getString("roadName"),item.getString("event"),
									item.getString("time"),item.getString("e_type")));
				}
				
			}catch (Exception e) {
				e.printStackTrace();
				System.out.println("event exception");
				errorFlag = 1;
			}
		}
	}
	
	/**
	 * Fills cmsList the same way as loadEvents, also sending account, and builds each message as a
	 * TrafficEvent from the same five fields.
	 */
	private static void loadCms(){

		errorFlag = 0;
		String response = request("https://api.example/TrafficInfo/AndroidData/v2/subscribe/SubscribeRouteCms.jsp?", 
			     new String[] { "account","routeID"}, 
			     new String[] { account,routeId}); 

		if(response != null){
			try{
				JSONObject jsob = new JSONObject(response); 
				
				JSONArray jsonArray = null;
				cmsList.clear();
				jsonArray = jsob.getJSONArray("info");
				for (int idx=0; idx<jsonArray.length(); idx++) {						
					JSONObject item = jsonArray.getJSONObject(idx);																	
					cmsList.add(new TrafficEvent(item.getInt("sno"),item.getString("roadName"),item.getString("event"),
									item.getString("time"),item.getString("e_type")));
				}
				
			}catch (Exception e) {
				e.printStackTrace();
				System.out.println("cms exception");
				errorFlag = 1;
			}
		}
	}
	
	/**
	 * Each CCTV entry keeps its segment sno plus roadName, url, name and cctv_id; the request
	 * parameters and the raw response are printed to standard output.
	 */
	private static void loadCctv(){

		errorFlag = 0;
		String response = request("https://api.example/TrafficInfo/AndroidData/v5/subscribe/SubscribeRouteCctv.jsp?", 
			     new String[] { "account","routeID"}, 
			     new String[] { account,routeId}); 
		System.out.println("account:"+account+" routeID:"+routeId);
		if(response != null){
			try{
				System.out.println(response);
				JSONObject jsob = new JSONObject(response); 
				
				JSONArray jsonArray = null;
				cctvList.clear();
				jsonArray = jsob.getJSONArray("info");
				for (int idx=0; idx<jsonArray.length(); idx++) {						
					JSONObject item = jsonArray.getJSONObject(idx);																	
					cctvList.add(new app.freeway.RoadSegment(item.getInt("sno"),
							item.getString("roadName"),
							item.getString("url"),
							item.getString("name"),
							item.getInt("cctv_id")));
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("cctv exception");
				errorFlag = 1;
			}
		}
	}
	/**
	 * The order matters because loadSpeed matches segments against cctvList, eventList and
	 * cmsList, so those are loaded first. A failed earlier step leaves its list stale or partly
	 * filled, and the speed step still runs; since each step resets errorFlag, its final value
	 * reflects the speed step alone.
	 */
	public static void fetchSpeedInfo(String uuid,String lat,String lon){
		System.out.println("get subscribe info uid:"+account);
		errorFlag = 0;
		loadCctv();
		loadEvents(); 
		loadCms();
		loadSpeed(uuid,lat,lon);
	}
	
	/**
	 * Sends the push schedule for a route with source fixed to "android" and the token taken from
	 * SubscribeList; time and week are passed through as given.
	 */
	public static String setPushTime(String routeId,String regId,String time,String week) { 
		return request("https://api.example/TrafficInfo/AndroidData/v2/pushNotify/PhonePushNotifyTime.jsp?",
				new String[] { "routeID","regID","source","send_time","send_week","token"},
				new String[] { routeId,regId,"android",time,week,SubscribeList.token});
		
	} 	
	
	/**
	 * Sends the push on or off status for a route with the same fixed source and SubscribeList
	 * token as setPushTime.
	 */
	public static String setPushStatus(String routeId,String status,String regId) {
		return request("https://api.example/TrafficInfo/AndroidData/v2/pushNotify/PhonePushNotifyStatus.jsp?",
				new String[] { "routeID","status","regID","source","token"},
				new String[] { routeId,status,regId,"android",SubscribeList.token}); 
		
	} 
	
	/**
	 * Runs the same order as fetchSpeedInfo, but ends with the fusion speed step, so errorFlag
	 * reflects that step.
	 */
	public static void fetchFusionInfo(String uuid,String lat,String lon){
		System.out.println("get subscribe info");
		errorFlag = 0;
		loadCctv();
		loadEvents(); 
		loadCms();
		loadFusionSpeed(uuid,lat,lon);
	}
	/**
	 * Clears time, errorFlag and every shared result list; routeId, routeName, account and context
	 * keep their values.
	 */
	public static void reset(){
		errorFlag = 0;
		time = "";
		routeSpeeds.clear();	
		gpsXList.clear();
		gpsYList.clear();
		cctvList.clear();
		eventList.clear();
		cmsList.clear();	
	}
	/**
	 * Must be set before any request, since request opens the CA asset through it.
	 */
	public static Context context;
}
