/*
 * Fetches freeway traffic data for one area from several JSON web services, turns it into
 * per-section display records, and posts user feedback and usage statistics back. loadFreewayData
 * drives a fetch: it reads areaCodes[areaIndex], fills the shared static lists and maps for
 * cameras, events, CMS messages, weather, feedback counts and predicted congestion, and last calls
 * loadVdSpeed, which merges all of them into one AreaInfo per road section. HTTPS requests go
 * through httpPost, which checks the server against one CA certificate read from the app assets;
 * httpGet serves the two prediction endpoints. Both return null on failure. errorFlag is shared by
 * all loaders and reset at the start of each, so it reports only the most recent step, and
 * appContext must be set before any POST.
 */
package com.norvato.android.traffic.plus;

import android.annotation.SuppressLint;
import android.content.Context;

import com.norvato.android.airport.AirportRouteActivity;

import app.freeway.RoadSegment;
import app.freeway.TrafficEvent;
import traffic.web.CctvEntry;
import traffic.web.CimobileRecord;
import traffic.web.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static: loaders write into shared fields that later steps and other classes
 * read, so the class is used without instances.
 */
@SuppressLint({"UseSparseArrays", "SimpleDateFormat"})
public class FreewayTrafficApi {
	
	// Index into areaCodes for the area being loaded, and the key under which loadVdSpeed stores
	// results in updateTimes, popularRouteIds, routeInfos and the GPS maps. Values above 9 select
	// the F codes, which get the red bar colour, and events are fetched only below 10.
	public static int areaIndex = 0;
	
	// Twenty-two codes sent as the area parameter: indices 0 to 9 are the N codes and 10 to 21 the
	// F codes.
	public static final String[] areaCodes = new String[] {
	    "N1", "N2", "N3", "N4", "N5", "N6", "N8", "N10", "N3A", "N1H",
	    "F62", "F64", "F66", "F68",
	    "F72", "F74", "F76", "F78", "F82", "F84", "F86", "F88"
	};
	
	//壅塞點 集合
	static List<TrafficPoint> congestionSe = new ArrayList<TrafficPoint>();
	// Predicted congestion points per direction, refilled by loadCongestionPredict; loadVdSpeed
	// picks the one whose km equals a section's start km.
	static List<TrafficPoint> congestionNw = new ArrayList<TrafficPoint>();
	//CCTV點 集合
	static List<RoadSegment> cctvSe = new ArrayList<RoadSegment>();
	// Camera points per direction from loadCctv; loadVdSpeed gives each to the section whose range
	// [km, nextKm) holds its meters value.
	static List<RoadSegment> cctvNw = new ArrayList<RoadSegment>();
	//Event 集合
	static List<TrafficEvent> events = new ArrayList<TrafficEvent>();
	//CMS 集合
	static List<TrafficEvent> cmsMessages = new ArrayList<TrafficEvent>();
	//天氣 集合
	static Map<Double, String> weatherIcons = new HashMap<Double, String>();
	// Weather keyed by km from loadWeather; loadVdSpeed looks these up with the section start km,
	// so an entry only matches when the two doubles are exactly equal.
	static Map<Double, String> temperatures = new HashMap<Double, String>();
	//回報統計 時間區間
	static String startTime;
	// Reporting window read by loadFeedbackStats and copied into every AreaInfo that loadVdSpeed
	// builds afterwards.
	static String endTime;
	// One label per section, rebuilt by loadVdSpeed; every section gets two spaces except the
	// last, which gets an empty label.
	static List<String> labelsSe = new ArrayList<String>();//鄰近點 南 東
	static List<String> labelsNw = new ArrayList<String>();//鄰近點 北 西
	
	//填寫地區
	public static String[] areaNames ;
	//每個地區底下的區間
	public static String[][] sectionsByArea ;
	// Date range read by loadPredictDates from the first predict_dates entry and kept as strings.
	public static String maxDate;//可選 最晚日期
	public static String minDate;//可選最初日期
	// Whole JSON reply of the last travel time prediction; null while a request is running or when
	// it produced no reply.
	public static JSONObject predictionResult;//預估結果
	// Keyed by areaIndex: update time and popular route id from the last loadVdSpeed reply for
	// that area.
	public static Map<Integer, String> updateTimes = new HashMap<Integer, String>();
	public static Map<Integer, String> popularRouteIds = new HashMap<Integer, String>();
	//該地區 區間集合
	public static Map<Integer, ArrayList<AreaInfo>> routeInfos = new HashMap<Integer, ArrayList<AreaInfo>>();
	// Section coordinates per area, in the same order as the AreaInfo list stored under the same
	// key.
	public static Map<Integer, ArrayList<Double>> gpsXByArea = new HashMap<Integer, ArrayList<Double>>();
	public static Map<Integer, ArrayList<Double>> gpsYByArea = new HashMap<Integer, ArrayList<Double>>();
	public static Map<Integer, Integer> reloadNow = new HashMap<Integer, Integer>();
	// Feedback counts per direction keyed by km: slots 0 and 1 count the two feedback strings
	// countFeedback recognizes, slot 2 everything else.
	public static Map<Double, int[]> seFeedbackCounts = new HashMap<Double, int[]>();
	public static Map<Double, int[]> nwFeedbackCounts = new HashMap<Double, int[]>();
	
	// Filled by loadFreewayInfo, mapping areaname_sectionname to a section code and back. This
	// class only adds entries, so codes from earlier loads remain.
	public static Map<String, String> sectionCodes = new HashMap<String, String>();
	public static Map<String, String> sectionNames = new HashMap<String, String>();
	// Set to 0 at the start of each loader and of httpPost, and to 1 on an exception, so a caller
	// must read it right after the call it cares about.
	public static int errorFlag = 0;
	public static int areaIcon = 0;
	// Used by httpPost to open the CA certificate asset; if it is null every POST fails, returning
	// null and setting errorFlag to 1.
	public static Context appContext;
	
	// Sends one feedback report stamped with the device's current time as yyyy-MM-dd HH:mm:ss.
	// Only the feedback text is URL-encoded, and the reply is ignored.
	public static void uploadFeedback(String freewayCode, String freewayKm, String freewayDir, String feedback, String uuid) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	
		try {
			httpPost("https://service.example/TrafficInfo/AndroidData/v1/freeway/UploadEventFeedback.jsp?", new String[]{
							"datetime","freewayCode","freewayKm",
							"freewayDir","feedback", "uuid","source"
						}, new String[]{ 
							sdf.format(new Date()),freewayCode, freewayKm, 
							freewayDir, URLEncoder.encode(feedback, "UTF-8"),uuid, "android"
			        	});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	//檢查公告
	public static String checkAnnounce(String version){
		// Returns the raw reply string, or null when the request fails.
		return FreewayTrafficApi.httpPost("https://service.example/TrafficInfo/AndroidData/CheckAnnounce.jsp?",
                new String[] { "version" },
                new String[] { version });
	}
	
	//檢查版本
	public static String checkVersion(String version){
		// Returns the version field, or null when the request fails or the reply lacks version or
		// replyTime.
		String versionName = null;
		String jsonString = FreewayTrafficApi.httpPost("https://service.example/TrafficInfo/AndroidData/CheckVersion.jsp?",
                new String[] { "version" },
                new String[] { version });		
		
		if (jsonString != null) {
			try {
	            JSONObject rootObject = new JSONObject(jsonString);
	            versionName = rootObject.getString("version");
	            // Side effect: the server's replyTime becomes LocationTracker's sending interval.
	            // If replyTime is missing, the exception below also discards the version already
	            // read.
	            LocationTracker.sendIntervalMs = rootObject.getInt("replyTime");
	            
			} catch (JSONException e) {
				e.printStackTrace();
				versionName = null;
			}
		} 
		return versionName;
		
	}
	
	private static void loadCctv(String area){
		errorFlag = 0;
		String jsonString = FreewayTrafficApi.httpPost("https://service.example/TrafficInfo/AndroidData/v3/freeway/FreewayCctv.jsp?",
                new String[] { "area" },
                new String[] { area });	
		
		if (jsonString != null) {
		try {
			
			JSONObject rootObject = new JSONObject(jsonString);
			// Lists are cleared only after the reply parses as an object, so a failed request
			// keeps the old cameras, while a bad entry midway leaves a partial list and errorFlag
			// 1. The other loaders follow the same rule.
			cctvSe.clear();
			cctvNw.clear();
			JSONArray se = rootObject.getJSONArray("cctv_se");
			for (int i = 0; i < se.length(); i++) {
				JSONObject e = se.getJSONObject(i);
				cctvSe.add(new RoadSegment(e.getDouble("meter"), e
						.getString("url"), e.getString("name"), e.getInt("cctv_id")));
			}
			JSONArray nw = rootObject.getJSONArray("cctv_nw");
			for (int i = 0; i < nw.length(); i++) {
				JSONObject w = nw.getJSONObject(i);
				cctvNw.add(new RoadSegment(w.getDouble("meter"), w
						.getString("url"), w.getString("name"), w.getInt("cctv_id")));
			}

		} catch (Exception e) {
			errorFlag = 1;
			e.printStackTrace();
			return;
		}
		}
	}
	
	
	
	// Replaces cmsMessages; each message becomes a TrafficEvent with a single km, its direction,
	// its time and the fixed type "W".
	private static void loadCms(String area) {
		errorFlag = 0;
		String jsonString = FreewayTrafficApi.httpPost("https://service.example/TrafficInfo/AndroidData/v2/freeway/FreewayCms.jsp?",
                new String[] { "area" },
                new String[] { area });	
		
		if (jsonString != null) {
			try {
				
				JSONObject rootObject = new JSONObject(jsonString);
				cmsMessages.clear();
				JSONArray jsonArray = rootObject.getJSONArray("freewaycms");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject e = jsonArray.getJSONObject(i);
					cmsMessages.add(new TrafficEvent(e.getString("content"),
							e.getDouble("loc_km"), e.getString("dir"), e.getString("time"), "W"));
				} 

			} catch (Exception e) {
				errorFlag = 1;
				e.printStackTrace();
				return ;
			}
		}

	}
	
	
	// Replaces both congestion lists with one TrafficPoint per entry built from meter, speed and
	// predictdelay.
	private static void loadCongestionPredict(String area){
		errorFlag = 0;
		String jsonString = FreewayTrafficApi.httpPost("https://service.example/TrafficInfo/AndroidData/v1/freeway/FreewayCongestionPredict.jsp?",
                new String[] { "area" },
                new String[] { area });	
		
		if (jsonString != null) {
			try {
				
				JSONObject rootObject = new JSONObject(jsonString);
				congestionSe.clear();
				congestionNw.clear();
				JSONArray scl = rootObject.getJSONArray("congestionPredict_se");
				for (int i = 0; i < scl.length(); i++) {
					JSONObject e = scl.getJSONObject(i);
					congestionSe.add(new TrafficPoint(e.getDouble("meter"), e
							.getInt("speed"), e.getInt("predictdelay")));
				}
				
				JSONArray ncl = rootObject.getJSONArray("congestionPredict_nw");
				for (int i = 0; i < ncl.length(); i++) {
					JSONObject w = ncl.getJSONObject(i);
					congestionNw.add(new TrafficPoint(w.getDouble("meter"), w
							.getInt("speed"), w.getInt("predictdelay")));
				}

			} catch (Exception e) {
				errorFlag = 1;
				e.printStackTrace();	
				return;
			}
		}
	}
	
	// Bumps one slot of the three-slot array in place and returns the same array: slot 0 for the
	// first literal, slot 1 for the second, slot 2 for any other text, null included.
	private static int[] countFeedback(String feedback, int[] fs) {
		if ("塞車".equals(feedback)) {
			fs[0]++;
		} else if ("車禍".equals(feedback)) {
			fs[1]++;
		} else {
			fs[2]++;
		}
		return fs;
	}
	
	// Replaces events with one TrafficEvent per entry holding its text, km range, direction, time
	// and e_type; loadFreewayData calls it only for areaIndex below 10.
	private static void loadEvents(String area) {
		errorFlag = 0;
		final String url = 	"https://service.example/TrafficInfo/AndroidData/v2/freeway/FreewayEvent.jsp?";
		String jsonString = FreewayTrafficApi.httpPost(url,
                new String[] { "area" },
                new String[] { area });	
		
		
		if (jsonString != null) {
			try {
				
				JSONObject rootObject = new JSONObject(jsonString);
				events.clear();
				JSONArray jsonArray = rootObject.getJSONArray("freewayevent");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject e = jsonArray.getJSONObject(i);
					events.add(new TrafficEvent(e.getString("event"), e
							.getDouble("r_origin"), e.getDouble("r_dest"), e.getString("dir"), e.getString("time"), e.getString("e_type")));
				}

			} catch (Exception e) {
				errorFlag = 1;
				e.printStackTrace();
				return;
			}
		}
	}
	
	// Rebuilds both feedback count maps from the individual reports. Reports at the same km and
	// direction share one array, so three NW reports at km 12.5 of the first kind, the first kind
	// and an unknown kind give {2, 0, 1}.
	public static void loadFeedbackStats(String area) {
		errorFlag = 0;
		final String url = "https://service.example/TrafficInfo/AndroidData/v2/freeway/FreewayEventFeedback.jsp?";
		String jsonString = FreewayTrafficApi.httpPost(url, new String[] {
				"area",
            },
            new String[] {
            	area,
            });	
		
		if (jsonString != null) {
			try {
				
				JSONObject rootObject = new JSONObject(jsonString);	
				seFeedbackCounts.clear();
				nwFeedbackCounts.clear();
				// Read after both maps are cleared, so a reply missing startTime or endTime leaves
				// the maps empty.
				startTime = rootObject.getString("startTime");
				endTime = rootObject.getString("endTime");
				//回報統計
				int[] fs = new int[3];
				JSONArray jsonArray = rootObject.getJSONArray("freewayeventFeedback");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject e = jsonArray.getJSONObject(i);			
				
					double dist = e.getDouble("freewayKm");
					String dir = e.getString("freewayDir");
					String feedback = e.getString("feedback");
					
					// Only the exact string NW goes to the NW map; any other direction, unknown
					// codes included, is counted as SE.
					if ("NW".equals(dir)) {
						if (nwFeedbackCounts.containsKey(dist)) {
							fs = nwFeedbackCounts.get(dist);
						} else {
							fs = new int[3];
						}
						fs = countFeedback(feedback, fs);
						nwFeedbackCounts.put(dist, fs);
					} else {
						if (seFeedbackCounts.containsKey(dist)) {
							fs = seFeedbackCounts.get(dist);
						} else {
							fs = new int[3];
						}
						fs = countFeedback(feedback, fs);
						seFeedbackCounts.put(dist, fs);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorFlag = 1;
				return;
			}
		}
	
	}
	
	
	
	
	// Reads area names and their section names from the first element of the reply array, then
	// sorts the areas by the number in their names, moving each area's section list along with it.
	static void loadFreewayInfo() {
		errorFlag = 0;
		// Matches every non-digit, so removing the matches leaves the number a name contains as
		// its sort key.
		final Pattern pattern = Pattern.compile("[^0-9]");
		
		final String url="https://1968mail.freeway.gov.tw/TravelTimePrediction/getFreewayInfo";
		
		String jsonString = FreewayTrafficApi.httpGet(url);
		
		if (jsonString != null) {
			try {
				
				JSONArray topArray = new JSONArray(jsonString);
	            JSONObject rootObject = topArray.getJSONObject(0);
	            JSONArray freewayInfo = rootObject.getJSONArray("freeway_info");
	            // Both arrays are assigned before they are filled, so a failure partway leaves
	            // null entries in them.
	            areaNames =  new String[freewayInfo.length()];
	            sectionsByArea =  new String[freewayInfo.length()][];
	            
	            for(int j=0; j<freewayInfo.length(); j++)
	            {
	                JSONObject placeObject = freewayInfo.getJSONObject(j);
	                areaNames[j] = placeObject.getString("areaname");
	                JSONArray subArray = placeObject.getJSONArray("sectionInfo");
	                String[] sectionNamesForCurrent = new String[subArray.length()];

	                for(int k=0; k<subArray.length(); k++)
	                {
	                    JSONObject sections = subArray.getJSONObject(k);
	                    
	                    sectionNamesForCurrent[k] = sections.getString("sectionname");
	                    // Keys join area and section name with an underscore, so areaA_sec1 maps
	                    // to its code and the code maps back to areaA_sec1.
	                    sectionCodes.put(placeObject.getString("areaname") +"_"+sections.getString("sectionname"), sections.getString("code"));
	                    sectionNames.put(sections.getString("code"), placeObject.getString("areaname") +"_"+sections.getString("sectionname"));
	                }
	                sectionsByArea[j] = sectionNamesForCurrent;
	                
	                
	                
	            }
	            // 依地區名稱中的數字排序
	            for(int i= 0 ; i< areaNames.length -1 ; i++ ) {
	            // Each pass walks element i+1 down towards index 0, swapping whenever it is
	            // smaller than its left neighbour, an insertion sort. With keys 3, 1, 2 the first
	            // pass gives 1, 3, 2 and the second moves 2 past 3, giving 1, 2, 3.
	            for(int j=i+1 ; j>0 ; j--){
                   
                    String temp1 = pattern.matcher(areaNames[j]).replaceAll("").trim();
                    String temp2 = pattern.matcher(areaNames[j-1]).replaceAll("").trim();
                    // A name with no digits leaves nothing to parse, so parseInt throws, which
                    // ends the load with errorFlag 1 and the areas partly sorted.
                    if(Integer.parseInt(temp1) < Integer.parseInt(temp2)){
                        
                        String strTemp = areaNames[j-1];
                        areaNames[j-1] = areaNames[j];
                        areaNames[j] = strTemp;
                        
                        String[] sTemp = sectionsByArea[j-1];
                        sectionsByArea[j-1] = sectionsByArea[j];
                        sectionsByArea[j] = sTemp;
                    }
                }
            }
				

			} catch (Exception e) {
				errorFlag = 1;
				e.printStackTrace();
				return;
			}
		}
	}

	// Reads max_date and min_date from the first predict_dates entry of the first array element.
	static void loadPredictDates() {
		errorFlag = 0;
		
		final String url="https://1968mail.freeway.gov.tw/TravelTimePrediction/getPredictDates";
		
		String jsonString = FreewayTrafficApi.httpGet(url);
		
		if (jsonString != null) {
			try {
				JSONArray topArray = new JSONArray(jsonString);
				JSONObject rootObject = topArray.getJSONObject(0);
				JSONArray predictDates = rootObject.getJSONArray("predict_dates");
				JSONObject dateRange = predictDates.getJSONObject(0);
				maxDate = dateRange.getString("max_date");
                minDate = dateRange.getString("min_date");
                
                System.out.println("max_date:"+maxDate+" min_date:"+minDate);
			

			} catch (Exception e) {
				errorFlag = 1;
				e.printStackTrace();
				return;
			}
		}
	}
	
	// Requests predicted travel times between two section ids for a date and a start clock; the
	// fields are only printed here, and callers read the stored reply.
	static void loadPredictionTravelTime(String start,String end,String startDate, String startClock) {
		errorFlag = 0;
		
		System.out.println(start +" "+ end +" "+ startDate+" "+ startClock);

		final String url = "https://service.example/TrafficInfo/AndroidData/v1/freeway/FreewayPredictionTT.jsp?";
		
		String jsonString = FreewayTrafficApi.httpPost(url, new String[] {
				"startID",
				"endID",
				"startDate",
				"startTime",
            },
            new String[] {
            	start,
				end,
				startDate,
				startClock,
            });	
		// Cleared before parsing, so a failed or empty request leaves no prediction from an
		// earlier call.
		predictionResult = null;
		
		if (jsonString != null) {
			try {

				JSONObject rootObject = new JSONObject(jsonString);
				// Stored before the fields are printed, so a reply missing one of them is still
				// kept even though errorFlag becomes 1.
				predictionResult = rootObject;
				
				//將預估內容秀到LOG裡
				System.out.println(rootObject.getString("speedList")); //str
                System.out.println(rootObject.getString("bestStartTime")); //str
                System.out.println(rootObject.getString("bestTravelTime")); //str
                System.out.println(rootObject.getString("worstTravelTime"));//str
                System.out.println(rootObject.getString("ttList"));//str
                System.out.println(rootObject.getString("worstStartTime"));//str
                System.out.println(rootObject.getInt("queryPredictTravelTime"));//int
                System.out.println(rootObject.getString("route"));//str
                
                JSONArray predictList = rootObject.getJSONArray("predictTravelTime");//str array
                for(int i=0; i< predictList.length(); i++)
                {
                    JSONObject info = predictList.getJSONObject(i);
                    System.out.println(info.getString("predictTime")+" "+info.getInt("predictTravelTime"));//str int
                }

				

			} catch (Exception e) {
				e.printStackTrace();
				errorFlag = 1;
				return;
			}
		}
	}
		

	// Builds one AreaInfo per section from the speed reply, merging what the other loaders left in
	// the shared fields, so those must run first. Sections and coordinates are collected in local
	// lists and stored under areaIndex only after every section parsed, so a failure keeps the
	// earlier results for that area.
	private static void loadVdSpeed(String area, String uuid, String GPSX,	String GPSY) {
		errorFlag = 0;
		
		ArrayList<AreaInfo> allSection = new ArrayList<AreaInfo>();
		ArrayList<Double> gpsXarray = new ArrayList<Double>();
		ArrayList<Double> gpsYarray = new ArrayList<Double>();

		final String url = "https://service.example/TrafficInfo/AndroidData/v4/freeway/FreewayVDSpeed.jsp?";
		
		String jsonString = FreewayTrafficApi.httpPost(url, new String[] {
				"area",
				"uuid",
				"GPSX",
                "GPSY"
            },
            new String[] {
            	area,
            	uuid,
            	GPSX,
            	GPSY
            });	

		if (jsonString != null) {
			try {

				JSONObject rootObject = new JSONObject(jsonString); 
				// Written before the info array is parsed, so these two values are updated even
				// when building the sections fails.
				updateTimes.put(areaIndex, rootObject.getString("time"));
				popularRouteIds.put(areaIndex, rootObject.getString("popularAreaRouteID"));
				JSONArray vJsonArray = rootObject.getJSONArray("info");
				// 無溫度資料的區間沿用前一筆溫度
				String weatherTemp = "";
				labelsSe.clear();
				labelsNw.clear();
				for (int i = 0; i < vJsonArray.length(); i++) {
					JSONObject e = vJsonArray.getJSONObject(i);
					double lat = e.getDouble("GPSX");
					double lng = e.getDouble("GPSY");
					gpsXarray.add(lat);
					gpsYarray.add(lng);
					
					// Each section runs from KM to NEXT_KM, and the range tests below use these
					// two bounds.
					double km = e.getDouble("KM");
					double nextKm = e.getDouble("NEXT_KM");
					
					List<TrafficEvent> seEvents = new ArrayList<TrafficEvent>();
					List<TrafficEvent> nwEvents = new ArrayList<TrafficEvent>();
					/* event set. */
					if (areaIndex < 9) {
						// Event lists are filled only while areaIndex is below 9.
						collectEventsInRange(km, nextKm, seEvents, nwEvents);
					}
					/* event set end */
					
					
					    /* cms set. */
						if (!cmsMessages.isEmpty()) {
						for (TrafficEvent b : cmsMessages) {
						// CMS messages fall in the half-open range [km, nextKm), so one on a
						// boundary belongs to the section that starts there. S and E go to the SE
						// list, N and W to the NW list. Any other direction code is dropped.
						if (b.getDistance() >= km && b.getDistance() < nextKm) {
						if (!b.getDirection().equals("S") && !b.getDirection().equals("E")) {
						if (b.getDirection().equals("N") || b.getDirection().equals("W")) nwEvents.add(b);
						} else {
						seEvents.add(b);
						}
						}
						}
						}
						/* cms set end */
					
					
					
					/* cctv set. */
					List<RoadSegment> seCctv = new ArrayList<RoadSegment>();
					List<RoadSegment> nwCctv = new ArrayList<RoadSegment>();
					if (!cctvSe.isEmpty()) {
						for (RoadSegment seg : cctvSe) {
							// Half-open range [km, nextKm), so a camera on a boundary joins the
							// section starting there; the first clause also keeps a camera at 0 in
							// a section starting at 0 even when nextKm is not above 0.
							if ((seg.getMeters() == 0.0 && km == 0.0) || 
									seg.getMeters() >= km && seg.getMeters() < nextKm) {
								seCctv.add(seg);
							}
						}
					}

					if (!cctvNw.isEmpty()) {
						for (RoadSegment seg : cctvNw) {
							if ((seg.getMeters() == 0.0 && km == 0.0) || 
									seg.getMeters() >= km && seg.getMeters() < nextKm) {
								nwCctv.add(seg);
							}
						}
					}
					/* cctv set end */
					
					
					/* weather set. */
					String weatherIcon = weatherIcons.get(km);
					// The icon lookup gives null when no entry has this exact km, and
					// weatherIconRes turns that into 0; the temperature instead keeps the last
					// value found.
					if (temperatures.containsKey(km)) {
						weatherTemp = temperatures.get(km);
					}
					/* weather set end */
					
					
					labelsSe.add("  ");
					// For the last section, inserting the empty label at index i pushes this pair
					// to i+1, so get(i) below returns the empty label. With three sections the
					// list ends as two spaces, two spaces, empty, two spaces.
					labelsNw.add("  ");
					String seSpeedText = "", nwSpeedText = "";
					int seBack = 0;
					int nwBack = 0;
					String seTime = "", nwTime = "";
					TrafficPoint seCongestion = null;
					TrafficPoint nwCongestion = null;
					// The last entry only marks where the road ends: it gets no speed text,
					// background or time, and any events collected for it are dropped.
					if (i == vJsonArray.length() - 1) {
						labelsSe.add(i, "");
						labelsNw.add(i, "");
            			seEvents.clear();
            			nwEvents.clear();
            			
            		} else {
            			int se = e.getInt("SE");
            			int nw = e.getInt("NW");
						double seMinutes = -1.0;//平均行駛時間(分)給AreaInfo
						double nwMinutes = -1.0;
						
						/* predict congestion set. */
						if (!congestionSe.isEmpty() && se >= 60) {
							for (TrafficPoint c : congestionSe) {
								if (c.getDistanceKm() == km) {
									seCongestion = c;
								}
							}
						}
						if (!congestionNw.isEmpty() && nw >= 60) {
							for (TrafficPoint c : congestionNw) {
								if (c.getDistanceKm() == km) {
									nwCongestion = c;
								}
							}
						}
						/* predict congestion end */


						seSpeedText += se;
						nwSpeedText += nw;
						// Speeds 0 to 249 get a background in steps of 20 up to 80 and above, so
						// 45 picks littlecrowded_se_back; anything outside that range shows no
						// number and the no-speed background.
						if (se >= 0 && se < 250) {
							if(se < 20){
							seBack = R.drawable.verycrowd_se;
							} else if (se >= 20 && se < 40) {
							seBack = R.drawable.crowd_se_back;
							} else if (se >= 40 && se < 60) {
							seBack = R.drawable.littlecrowded_se_back;
							} else if (se >= 60 && se < 80) {
							seBack = R.drawable.ok_se_back;
							} else if (se >= 80) {
							seBack = R.drawable.smooth_se_back;
							} 
						} else {
							seSpeedText = "";
							seBack = R.drawable.no_speed_se_back;
						}
						if (nw >= 0 && nw < 250) { 
							if(nw < 20){
							nwBack = R.drawable.verycrowd_nw;
							} else if (nw >= 20 && nw < 40) {
							nwBack = R.drawable.crowd_nw_back;
							} else if (nw >= 40 && nw < 60) {
							nwBack = R.drawable.littlecrowded_nw_back;
							} else if (nw >= 60 && nw < 80) {
							nwBack = R.drawable.ok_nw_back;
							} else if (nw >= 80) {
							nwBack = R.drawable.smooth_nw_back;
							}
						} else {  
							nwSpeedText = "";
							nwBack = R.drawable.no_speed_nw_back;
						}
						
						// Minutes to drive the section at the reported speed: 5 km at 100 gives
						// 3.0. A speed of 0 or less keeps -1, which is shown as 0分.
						if (se > 0) {
							seMinutes = (nextKm - km) / se * 60.0;
						}
		              	if (nw > 0) {
							nwMinutes =  (nextKm - km) / nw * 60.0;
						}
						
						// Under a minute shows rounded seconds, under an hour rounded minutes,
						// otherwise whole hours plus the rounded remaining minutes: 0.6 gives 36秒,
						// 3.0 gives 3分 and 90.0 gives 1時 30分. The NW block below does the same.
						if(seMinutes >= 0){
						if(seMinutes<1 && seMinutes>=0){//0~1分鐘 改秒
							seTime =""+(int) Math.round(seMinutes * 60)+"秒";
						}else if(seMinutes < 60){//1分鐘~60分鐘 顯示分
							seTime =""+(int) Math.round(seMinutes)+"分";
							}else{//60分鐘~~   時分格式
								seTime =( (int)seMinutes/60 +"時 "+(int) Math.round(seMinutes%60)+"分");
							}
						}else{
							seTime = "0分";
						}
						
						if(nwMinutes >= 0){
						if(nwMinutes<1 && nwMinutes>=0){//0~1分鐘 改秒
							nwTime =""+(int) Math.round(nwMinutes * 60)+"秒";
						}else if(nwMinutes < 60){//1分鐘~60分鐘 顯示分
							nwTime =""+(int) Math.round(nwMinutes)+"分";
							}else{//60分鐘~~   時分格式
								nwTime =( (int)nwMinutes/60 +"時 "+(int) Math.round(nwMinutes%60)+"分");
							}
						}else{
							nwTime = "0分";
						}
						
					}
            		
					// 車速條Bar顏色
			        int color = R.drawable.freeway_green;
			        // Areas above index 9, the F codes, use the red bar and the rest use green.
			        if (areaIndex > 9) {
					color = R.drawable.freeway_red;
					}
					int[] nwcounts = null;
					int[] secounts = null;
					// Feedback counts are matched by the exact section start km and stay null when
					// no report lies there.
					if (nwFeedbackCounts.containsKey(km)) {
					nwcounts = nwFeedbackCounts.get(km);
					}
					if (seFeedbackCounts.containsKey(km)) {
					secounts = seFeedbackCounts.get(km);
					}
					// ALTER_SE and ALTER_NW are read for every section, the last one included, so
					// a reply lacking them fails the whole area.
					allSection.add(new AreaInfo(e.getString("area"), seSpeedText, nwSpeedText, 
				    		seBack, nwBack, km+"", seCctv, nwCctv, labelsSe.get(i), labelsNw.get(i), seEvents, nwEvents, color, 
				    		weatherIconRes(weatherIcon), weatherTemp, seTime,  
				    		nwTime, startTime, endTime, nwcounts, secounts,e.getString("ALTER_SE"), e.getString("ALTER_NW"),seCongestion,nwCongestion));
					
				}
				// Stored only after the loop finishes, replacing that area's earlier results in
				// all three maps.
				routeInfos.put(areaIndex, allSection);
				gpsXByArea.put(areaIndex, gpsXarray);
				gpsYByArea.put(areaIndex, gpsYarray);
				

			} catch (Exception e) {
				errorFlag = 1;
				e.printStackTrace();
				return;
			}
		}
	}

	// Maps the icon name from the weather reply to a drawable id; null or any name not listed
	// gives 0.
	private static int weatherIconRes(String weatherIcon) {
		int id = 0;
		if (null == weatherIcon) {
			return id;
		} else if (weatherIcon.equals("weather_m01")) {
			id = R.drawable.weather_m01;
		} else if (weatherIcon.equals("weather_m02")) {
			id = R.drawable.weather_m02;
		} else if (weatherIcon.equals("weather_m03")) {
			id = R.drawable.weather_m03;
		} else if (weatherIcon.equals("weather_m04")) {
			id = R.drawable.weather_m04;
		} else if (weatherIcon.equals("weather_m05")) {
			id = R.drawable.weather_m05;
		} else if (weatherIcon.equals("weather_m06")) {
			id = R.drawable.weather_m06;
		} else if (weatherIcon.equals("weather_m07")) {
			id = R.drawable.weather_m07;
		} else if (weatherIcon.equals("weather_m08")) {
			id = R.drawable.weather_m08;
		} else if (weatherIcon.equals("weather_m09")) {
			id = R.drawable.weather_m09;
		} else if (weatherIcon.equals("weather_m010")) {
			id = R.drawable.weather_m010;
		}
		return id;
	}

	// Plain GET using the platform's default certificate checks. Returns the trimmed body with
	// newlines removed, or null on a non-200 reply or an exception; only an exception sets
	// errorFlag to 1, and unlike httpPost it does not reset errorFlag first.
	private static String httpGet(final String urlString) {
		InputStream is = null;
		HttpURLConnection connection = null;
		String jsonString = null;

		try {


			connection = (HttpURLConnection) new URL(urlString).openConnection();
			connection.setRequestMethod("GET");
			// Timeouts are in milliseconds: 22 seconds to connect and 25 seconds for each read.
			connection.setConnectTimeout(22000);
			connection.setReadTimeout(25000);
			connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {				
				is = connection.getInputStream();
				jsonString = StreamUtil.readStreamAsString(is);
				// Newlines are removed rather than replaced, so text split across lines is joined
				// directly.
				jsonString = jsonString.trim().replace("\n", "");
			} else {
				System.out.println("connection dead");
			}

		} catch (Exception e) {
			errorFlag = 1;
			e.printStackTrace();
			System.out.println("handleHttpRequest failed " );
			
		}finally {
			 try {
				 if(null!=connection)
					 connection.disconnect();
				 if(null!=is){
					 is.close();
				 }
			 } catch (IOException e) {
			   e.printStackTrace();
			 }
		 }

		return jsonString;
	}

	// Posts key=value pairs as a form body over HTTPS and returns the trimmed body with newlines
	// removed, or null. key and value are paired by index, so value must be at least as long as
	// key, or the request fails with errorFlag 1.
	private static String httpPost(String urlString,
			String[] key, String[] value) {
		HttpsURLConnection connection = null;
		InputStream is = null;
		InputStream caInput = null;
		OutputStream os = null;
        String jsonString = null;

		try {
			// Resets errorFlag, so a failure in an earlier request of the same load stops showing
			// once this call succeeds.
			errorFlag = 0;
			 // Load CAs from an InputStream
		    CertificateFactory cf = CertificateFactory.getInstance("X.509");
		    
		    // Opens the CA certificate bundled in the app assets, which needs appContext.
		    caInput = appContext.getAssets().open("PublicCA_64.crt");
		    
		    Certificate ca = cf.generateCertificate(caInput);
		    
		    // Create a KeyStore containing our trusted CAs
		    String keyStoreType = KeyStore.getDefaultType();
		    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
		    keyStore.load(null, null);
		    // A keystore holding only this certificate means the connection accepts only server
		    // chains that lead to it.
		    keyStore.setCertificateEntry("ca", ca);

		    // Create a TrustManager that trusts the CAs in our KeyStore
		    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
		    tmf.init(keyStore);
		    
		    // Create an SSLContext that uses our TrustManager
		    SSLContext context = SSLContext.getInstance("SSL");
		    context.init(null, tmf.getTrustManagers(), null);

		    // Tell the URLConnection to use a SocketFactory from our SSLContext
		    URL url = new URL(urlString);
		    connection = (HttpsURLConnection)url.openConnection();
		    connection.setSSLSocketFactory(context.getSocketFactory());
		    connection.setRequestMethod("POST");
		    connection.setConnectTimeout(22000);
            connection.setReadTimeout(25000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"); //值傳送文字串（post）
            connection.setDoOutput(true); 

            // Values go in as given, and only callers encode them, as uploadFeedback does. Pairs
            // a=1 and b=2 give a=1&b=2 once the trailing ampersand is cut.
            String form = "";
            for (int i = 0; i < key.length; i++) {  
                form = form + key[i] + "=" + value[i] + "&";
            }  
            
            if (!form.equals("")) {
                form = form.substring(0, form.length() - 1);
            }
            
            os = connection.getOutputStream();
            // getBytes with no argument encodes with the platform's default charset.
            os.write(form.getBytes());
            os.flush();
            
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
            is = connection.getInputStream();
            jsonString = StreamUtil.readStreamAsString(is);
            jsonString = jsonString.trim().replace("\n", "");
            } else {
        	  // A non-200 reply returns null but leaves errorFlag at 0.
        	  System.out.println("UpdateFreewayInfo responseCode ="+responseCode);
            }

		} catch (Exception e) {
			errorFlag = 1;
			e.printStackTrace();
			System.out.println("handleHttpRequest failed ");
			
		}finally {

			 if(connection!= null){
				 connection.disconnect();
			 }
			 try {
				 if(is!=null){
					 is.close();
				 }

				 if (os != null) {
					 os.close();
				 }
				 
				 if(caInput != null){
					 caInput.close();
				 }
			} catch (IOException e) {}
		 }
		return jsonString;
	}
	
	/**
	 * Collect events in range 
	 */
	private static void collectEventsInRange(double start, double end,
	List<TrafficEvent> se, List<TrafficEvent> nw) {
	// Copies each event that touches the section [start, end] into the list for its direction,
	// keeping only text, time and type. Events with an unknown direction or with -1 as either km
	// are skipped, and both bounds are inclusive, so an event on a boundary joins both
	// neighbouring sections.
	if (!events.isEmpty()) {
	for (TrafficEvent eve : events) {
	
	// loadEvents stores r_origin as the start km and r_dest as the end km.
	double sKm = eve.getStartKm();
	double eKm = eve.getEndKm();
	String dir = eve.getDirection();
	// not an S/E event
	if (!"S".equals(dir) && !"E".equals(dir)) {
	// N/W event
	if (!"N".equals(dir) && !"W".equals(dir))
	continue;
	// For N or W, a section matches when either event end lies inside it, or when the start km is
	// at or above the section end and the end km at or below its start: an event from km 30 to km
	// 20 matches a section from 22 to 25 by the third test.
	TrafficEvent te;
	// eve start within range
	if (sKm <= end && sKm >= start && eKm != -1.0 && sKm != -1.0)
	te = new TrafficEvent(eve.getEvent(), eve.getTime(), eve.getType());
	else if (eKm <= end && eKm >= start && eKm != -1.0 && sKm != -1.0)
	te = new TrafficEvent(eve.getEvent(), eve.getTime(), eve.getType());
	else if (sKm >= end && eKm <= start && eKm != -1.0 && sKm != -1.0)
	te = new TrafficEvent(eve.getEvent(), eve.getTime(), eve.getType());
	else
	continue;
	nw.add(te);
	continue;
	}
	// For S or E the spanning test expects the start km at or below the section start and the end
	// km at or above its end, so an event from 10 to 40 matches a section from 20 to 25.
	TrafficEvent e;
	// eve start within range
	if (sKm >= start && sKm <= end && eKm != -1.0 && sKm != -1.0)
	e = new TrafficEvent(eve.getEvent(), eve.getTime(), eve.getType());
	else if (eKm >= start && eKm <= end && eKm != -1.0 && sKm != -1.0)
	e = new TrafficEvent(eve.getEvent(), eve.getTime(), eve.getType());
	else if (sKm <= start && eKm >= end && eKm != -1.0 && sKm != -1.0)
	e = new TrafficEvent(eve.getEvent(), eve.getTime(), eve.getType());
	else
	continue;
	se.add(e);
	}
	}
	}
	

	// Runs every request one after another on the calling thread. Order matters: each loader
	// before loadVdSpeed fills a field that loadVdSpeed reads, and since each loader resets
	// errorFlag, on return it reflects only loadVdSpeed.
	public static void loadFreewayData(String uuid,String GPSX,String GPSY) {
		errorFlag = 0;
		
		System.out.println("get freeway");
		
		loadCctv(areaCodes[areaIndex]);
		// Events are fetched for the N codes only, indices 0 to 9.
		if(areaIndex < 10){
		loadEvents(areaCodes[areaIndex]);
		}
		loadCms(areaCodes[areaIndex]);
		loadWeather(areaCodes[areaIndex]);
		
		//交通回報資訊及時間
		loadFeedbackStats(areaCodes[areaIndex]);
		
		//預測壅塞點
		loadCongestionPredict(areaCodes[areaIndex]);

		//車速資訊
		loadVdSpeed(areaCodes[areaIndex], uuid, GPSX, GPSY);
		
	}

	// Replaces both weather maps with the icon name and temperature of each entry, keyed by
	// loc_km.
	private static void loadWeather(String area) {
		errorFlag = 0;
		String jsonString = FreewayTrafficApi.httpPost("https://service.example/TrafficInfo/AndroidData/v3/freeway/FreewayWeather.jsp?",
                new String[] { "area" },
                new String[] { area });	
		
		if (jsonString != null) {
			try {
				
				JSONObject rootObject = new JSONObject(jsonString);
				weatherIcons.clear();
				temperatures.clear();
				JSONArray jsonArray = rootObject.getJSONArray("freewayWeather");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject e = jsonArray.getJSONObject(i);
					double km = e.getDouble("loc_km");
					weatherIcons.put(km, e.getString("weatherPng"));
					temperatures.put(km, e.getString("temp"));
				}

			} catch (Exception e) {
				errorFlag = 1;
				e.printStackTrace();
				return;
			}
		}
	}

	public static void uploadCctvStatistics(List<CctvEntry> cctvCacheList) {
 	   // An empty list throws here. The uuid comes from the first entry only. Each field is sent
 	   // as values joined with ";", including a trailing one, and NAME and URL are URL-encoded.
 	   String uuid = cctvCacheList.get(0).getUuid();
 	   String GPSX = "";
 	   String GPSY = "";
 	   String NAME = "";
 	   String URL = "";
 	   String SERVICE = "";
 	   String SOURCE = "";
 	   for(CctvEntry i : cctvCacheList){
 	   GPSX += i.getGpsX()+";";
 	   GPSY += i.getGpsY()+";";
 	   NAME += i.getName()+";";
 	   URL += i.getUrl()+";";
 	   SERVICE += i.getService()+";";
 	   SOURCE+= "android;";
 	   }
 	   
 	  try {
		String  result  =FreewayTrafficApi.httpPost("https://service.example/TrafficInfo/AndroidData/v2/statistics/CctvStatistics.jsp?",
                new String[] { "GPSX", "GPSY", "NAME", "URL", "SERVICE", "SOURCE", "uuid" },
                new String[] { GPSX, GPSY, URLEncoder.encode(NAME,"UTF-8"), URLEncoder.encode(URL,"UTF-8"), SERVICE, SOURCE, uuid });	
		
          // A reply containing ok anywhere clears ShowcctvAdapter.historyEntries; a null or other
          // reply leaves those entries as they are.
          if(result!=null){
              if(result.contains("ok")){
                  ShowcctvAdapter.historyEntries.clear();
              }
          }
	     } catch (UnsupportedEncodingException e) {
		  e.printStackTrace();
	   }
	}

	// Sends each field as the records' values joined with semicolons, trailing one included;
	// unlike the CCTV upload, none are URL-encoded.
	public static void uploadCimobileStatistics(List<CimobileRecord> cimobileCacheList) {
	  String GPSX = "";
	   String GPSY = "";
	   String DATETIME = "";
	   String TYPE = "";
	   String UUID = "";
	   String SOURCE = "";
	   for(CimobileRecord i : cimobileCacheList){
	   GPSX += i.getGpsX()+";";
	   GPSY += i.getGpsY()+";";
	   DATETIME += i.getDateTime()+";";
	   TYPE += i.getType()+";";
	   UUID += i.getUuid()+";";
	   SOURCE+= "android;";
	   }
	   	
     String  result  =FreewayTrafficApi.httpPost("https://service.example/TrafficInfo/AndroidData/v1/statistics/CimobileStatistics.jsp?",
               new String[] { "GPSX", "GPSY", "DATETIME", "TYPE", "UUID", "SOURCE"},
               new String[] { GPSX, GPSY, DATETIME, TYPE, UUID, SOURCE});	
       	
	// Any reply containing "ok" counts as success, and only then is
	// AirportRouteActivity.statisticsItemSet cleared. An empty list still posts empty fields.
	if(result != null && result.contains("ok")){
		AirportRouteActivity.statisticsItemSet.clear();
	}
	}

	 
	// Posts a session record whose endTime is the current device time and whose startTime comes
	// from the caller; the reply is ignored.
	@SuppressLint("SimpleDateFormat")
	public static void uploadUserStatistics(String uuid, String startTime,String networkType) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		httpPost("https://service.example/TrafficInfo/AndroidData/v3/statistics/UserStatistics.jsp?", new String[]{
            "UUID","endTime", "SOURCE","startTime","networkType"
           }, new String[]{ 
            uuid, sdf.format(new Date()), "android", startTime, networkType
           });
	}
	
}
