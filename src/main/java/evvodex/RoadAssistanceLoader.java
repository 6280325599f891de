/*
 * Fetches road-assistance data over HTTPS and turns it into lookup maps for display.
 * loadRoadAssistance posts the uuid and GPS values through postRequest, which builds its trust
 * manager from a CA certificate read from the app assets. It then parses the JSON reply into two
 * shared public maps: sectionInfos, from service name to a list of section rows, and towingInfos,
 * from section node to its towing services. Each section list passes through markNearest, which
 * tags the row closest to the last GPS fix with a position icon. The public failed field is reset
 * at the start of each request and set to 1 when a request or parse throws.
 */
package evvodex;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.norvato.android.traffic.plus.LocationTracker;
import com.norvato.android.traffic.plus.R;
import com.norvato.android.traffic.plus.TrafficMainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import app.freeway.DistanceUtil;
import traffic.web.StreamUtil;

public class RoadAssistanceLoader {
	Context context;
	/**
	 * Becomes 1 only after an exception in postRequest or during parsing; a non-200 reply leaves
	 * it at 0 even though no data arrives.
	 */
	public int failed=0;
	/**
	 * Keyed by section node and filled by loadRoadAssistance. It is never cleared, so a later load
	 * replaces entries for the same node and keeps the rest.
	 */
	public HashMap<String,List<TowingService>> towingInfos = new HashMap<String,List<TowingService>>(); 
	/**
	 * Keyed by towing-service name; each row map holds section, img, nodeStartGps and nodeEndGps.
	 */
	public HashMap<String, List<HashMap<String, Object>>> sectionInfos= new HashMap<String, List<HashMap<String,Object>>>();

	public RoadAssistanceLoader(Context context) {
		this.context = context;
	}

	/**
	 * Sends keys and values as a form body over POST. Returns the trimmed body with newlines
	 * removed, or null on a non-200 status or on any exception. Keys and values are paired by
	 * index, so values must be at least as long as keys.
	 */
	private String postRequest(String realURL, String[] keys, String[] values) {
		failed=0;
		HttpsURLConnection httpsUrlConnection = null;
		String response = null;
		InputStream is = null;
		OutputStream cos = null;
		InputStream caInput =null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			caInput = context.getAssets().open("PublicCA_64.crt");
			Certificate ca = cf.generateCertificate(caInput);

			// Create a KeyStore containing our trusted CAs
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// An empty keystore must be loaded before an entry can be set on it.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);

			// Create a TrustManager that trusts the CAs in our KeyStore
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(tmfAlgorithm);
			tmf.init(keyStore);

			// Create an SSLContext that uses our TrustManager
			SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, tmf.getTrustManagers(), null);

			// Tell the URLConnection to use a SocketFactory from our
			// SSLContext
			URL url = new URL(realURL);
			httpsUrlConnection = (HttpsURLConnection) url.openConnection();
			httpsUrlConnection
					.setSSLSocketFactory(sslContext.getSocketFactory());

			httpsUrlConnection.setRequestMethod("POST");
			// Timeouts are in milliseconds: 22 s to connect and 30 s to read.
			httpsUrlConnection.setConnectTimeout(22000);
			httpsUrlConnection.setReadTimeout(30000);
			httpsUrlConnection.setDoOutput(true);
			String data = "";
			// Builds key=value pairs joined by '&'. For example, keys {uuid, GPSX} with values
			// {u1, 121.5} give 'uuid=u1&GPSX=121.5' once the trailing '&' is cut; empty keys leave
			// an empty body.
			for (int i = 0; i < keys.length; i++) {
				data += keys[i] + "=" + values[i] + "&";
			}
			if (!data.equals("")) {
				data = data.substring(0, data.length() - 1); // Remove last "&"
			}
			cos = httpsUrlConnection.getOutputStream();
			cos.write(data.getBytes());
			cos.flush();

			int responseCode = httpsUrlConnection.getResponseCode();
			if (responseCode == HttpsURLConnection.HTTP_OK) {
				is = httpsUrlConnection.getInputStream();
				response = StreamUtil.readStreamAsString(is).trim()
						.replace("\n", "");
			} else {

				System.out.println("UpdateRoadAssistance responseCode ="+responseCode);
				// The finally block still closes the open streams on this early return.
				return null;
			}
		} catch (Exception e) {
			failed=1;
			e.printStackTrace();
			System.out.println("handleHttpRequest failed ");
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (cos != null) {
					cos.close();
				}
				if (caInput != null) {
					caInput.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return response;
	}
	
	public void setIcon(Drawable img) {
	}
	
	/**
	 * Tags in place the row whose two endpoints lie closest to the last location fix, setting its
	 * img to the position drawable, and returns the same list. Closeness is the sum of
	 * DistanceUtil.squaredDistance from the fix to the start point and to the end point. Ties keep
	 * the earlier row because the comparison is strict. Nothing changes when
	 * LocationTracker.nearestIndex is -1, when there is no tracker, or when it has no fix yet.
	 */
	public List<HashMap<String, Object>> markNearest (List<HashMap<String, Object>> roads) {
		double dis = 99999999999999d;
		if (LocationTracker.nearestIndex != -1) {
			LocationTracker locationTracker = TrafficMainActivity.locationTracker;
			if (locationTracker != null && locationTracker.getFixCount() > 0) {
				Location lastLocation = LocationTracker.lastLocation;
				int nearest = -1;
				// Coordinates carry over to the next row when its GPS text has no comma
				Double d1x=0d,d1y=0d,d2x=0d,d2y=0d;
				for(int i=0;i<roads.size();i++) {
					String start = (String) roads.get(i).get("nodeStartGps");
					String end = (String) roads.get(i).get("nodeEndGps");
					// GPS text is 'a,b', and the first value is passed on the longitude side. For
					// example, '121.5,25.0' gives d1x 121.5 and d1y 25.0.
					if(start.contains(",")){
						d1x=Double.parseDouble(start.split(",")[0]);
						d1y=Double.parseDouble(start.split(",")[1]);
					}
					if(end.contains(",")){
						d2x=Double.parseDouble(end.split(",")[0]);
						d2y=Double.parseDouble(end.split(",")[1]);
					}
					// A row counts only once both points hold a non-zero coordinate, so rows
					// before the first parsed values are skipped.
					if((d1x!=0d||d1y!=0d)&&(d2x!=0d||d2y!=0d)){
						Double d1 = DistanceUtil.squaredDistance(lastLocation.getLongitude(), lastLocation.getLatitude(), d1x,d1y);
					    Double d2 = DistanceUtil.squaredDistance(lastLocation.getLongitude(), lastLocation.getLatitude(), d2x,d2y);
					    Double d = 0d+d1+d2;
					    if (d < dis) {
					        dis = d;
					        nearest = i;
					    }
					}
				}
				if (nearest != -1) {
					HashMap<String, Object> road = roads.get(nearest);
					road.put("img", R.drawable.roadassistancepos);
					roads.remove(nearest);
					roads.add(nearest, road);
				}
			}
		}
		return roads;
	}

	/**
	 * Posts the uuid and GPS position and merges the reply into sectionInfos and towingInfos. The
	 * expected JSON has towingServiceName as an array of {name, sections}. Each section has node,
	 * nodeStartGps, nodeEndGps and an info array of {tsName, tsTelFree, tsTel, tsCar, tsTruck}. A
	 * null response leaves both maps untouched.
	 */
	public void loadRoadAssistance(String uuid, String gpsX, String gpsY) {
		failed=0;
		String realURL = "https://traffic.example/TrafficInfo/AndroidData/v1/roadAssistance/RoadAssistance.jsp?";
		String[] keys = {"uuid", "GPSX", "GPSY" };
		String[] values = {uuid, gpsX, gpsY};
		String response = postRequest(realURL, keys, values);
		if (response != null) {
			try {
				JSONObject parent = new JSONObject(response);
				JSONArray towingServiceNames = parent
						.getJSONArray("towingServiceName");
				for (int i = 0; i < towingServiceNames.length(); ++i) {
					JSONObject jsonObject = towingServiceNames
							.getJSONObject(i);
					List<HashMap<String, Object>> infoList = new ArrayList<HashMap<String,Object>>();
					
					String name = jsonObject
							.getString("name");

					JSONArray sections = jsonObject.getJSONArray("sections");

					for (int j = 0; j < sections.length(); ++j) {
						JSONObject section = sections.getJSONObject(j);
						String node = section.getString("node");
						HashMap<String, Object> info = new HashMap<String, Object>();
						info.put("section", node);
						// 0 means no icon; markNearest may later replace it on one row.
						info.put("img", 0);
						info.put("nodeStartGps", section.getString("nodeStartGps"));
						info.put("nodeEndGps", section.getString("nodeEndGps"));
						infoList.add(info);
						
						List<TowingService> towingService = new ArrayList<TowingService>();
						
						JSONArray infos = section.getJSONArray("info");
						for (int k = 0; k < infos.length(); ++k) {
							JSONObject towingInfo = infos.getJSONObject(k);
							// Only the value 1 marks car or truck support; any other integer
							// counts as false.
							boolean car = towingInfo.getInt("tsCar") == 1;
							boolean truck = towingInfo.getInt("tsTruck") == 1;
							towingService.add(new TowingService(towingInfo
									.getString("tsName"), towingInfo
									.getString("tsTelFree"), towingInfo
									.getString("tsTel"), car, truck));

						}
						// A node that appears under more than one service name keeps only the last
						// list parsed.
						towingInfos.put(node, towingService);
					}
					infoList=markNearest(infoList);
					sectionInfos.put(name, infoList);
				}
			} catch (Exception e) {
				// An exception partway through keeps whatever entries were already stored in both
				// maps.
				e.printStackTrace();
				System.out.println("getRoadAssistance exception");
				failed=1;
			}

		}
	}
}
