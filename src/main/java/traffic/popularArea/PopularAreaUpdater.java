/*
 * Fetches popular-area data from a traffic service over HTTPS. Both public calls pass parallel
 * name and value arrays to postRequest, which form-encodes them into a POST body and returns the
 * trimmed response text or null; the caller then parses that text as JSON. Static state is shared:
 * context must be set before any request, lastError is reset to 0 at each call and set to 1 when
 * an exception is caught, and loadPopularArea leaves its result in popularArea.
 */
package traffic.popularArea;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import com.norvato.android.populararea.PopularAreaUrls;

import traffic.web.StreamUtil;

public class PopularAreaUpdater{
	public static String lastDataPopularArea="";
	/**
	 * Needed to open the bundled CA certificate; if it is null, postRequest fails inside its try,
	 * sets lastError to 1 and returns null.
	 */
	public static Context context=null;
	/**
	 * A non-200 status returns null without setting this, so callers see 0 and no data.
	 */
	public  static int lastError=0;
	/**
	 * Gates only the Log calls; the System.out prints run regardless.
	 */
	static boolean logEnabled = true;
	/**
	 * Replaced only when a reply parses fully; a failed or null reply leaves the previous value.
	 */
	public static PopularAreaUrls popularArea=null;
	
	public static void loadPopularArea(String routeID, String uuid ,String gpsX , String gpsY)  {
		
		lastError=0;		

		String surl="";
		
		surl="https://data.example/TrafficInfo/AndroidData/v2/popularArea/PopularAreaImgUrl.jsp?";
        
		// Parallel to values: entry i of each array forms one form pair.
		String [] params={"routeID","uuid","GPSX","GPSY"};
        String [] values={routeID, uuid, gpsX, gpsY};
		
		String response=postRequest(surl, params, values);
		
		
    	if(response!=null){
            try
            {
                JSONObject jsonobObject = new JSONObject(response);
                
                // getString throws if any of the seven keys is missing, so popularArea is not
                // replaced and lastError becomes 1.
                popularArea = new PopularAreaUrls( 
                		jsonobObject.getString("name"),  // name
                		jsonobObject.getString("imgUrl"),
                		jsonobObject.getString("imgTimeUrl"), 
                		jsonobObject.getString("static_imgUrl"),
                		jsonobObject.getString("static_imgTimeUrl"), 
                		jsonobObject.getString("noTraffic_imgUrl"),
                		jsonobObject.getString("noTraffic_imgTimeUrl"));
            }
            catch (Exception e)
            {
                System.out.println("getpopularAreaImgUrl exception");
                e.printStackTrace();
                lastError= 1;
            }
    	}
	}
	
	public static ArrayList<HashMap<String, String>> fetchPopularAreaNames(String version){
		
		lastError=0;
		
		String surl="";
		
		surl="https://data.example/TrafficInfo/AndroidData/v1/popularArea/PopularAreaName.jsp?";
	
		String [] params={"version"};
		String [] values={version};
	
		String response=postRequest(surl, params, values);

		// Returned even on failure, so callers get an empty list rather than null.
		ArrayList<HashMap<String, String>> mapList = new ArrayList<>();

		if(logEnabled) Log.v("UpdatePopularAreaInfo","retSrc="+response);

		if(response!=null){
			try
			{
				JSONObject jsonobObject = new JSONObject(response);
				JSONArray jsonArray = jsonobObject.getJSONArray("popularAreaName");
	
				// Entries added before an element fails to parse stay in the returned list; for
				// example, two good entries followed by one without routeID yield two maps and
				// lastError 1.
				for (int i = 0; i < jsonArray.length(); i++) {
	                JSONObject obj = jsonArray.getJSONObject(i);
	                HashMap<String, String> map = new HashMap<>();
	                map.put("name", obj.getString("name"));
	                map.put("routeID", obj.getString("routeID"));
	                mapList.add(map);
				}
			}
			catch (Exception e)
			{
				System.out.println("popularAreaName exception");
				e.printStackTrace();
				lastError=1;
			}
		}
		return mapList;
	}
	
	/**
	 * Builds a fresh trust setup on each call, posts the encoded body, and returns the body of a
	 * 200 response, or null on any other status or on an exception.
	 */
	private static String postRequest(String surl, String [] params, String [] values){
		
        String response=null;
        
		if(logEnabled) Log.d("UpdatePopularAreaInfo","handleHttpRequest with SSL");
		
		InputStream inTrust = null;
        CertificateFactory cf = null;
        Certificate ca = null;
        KeyStore keyStore = null;
        TrustManagerFactory tmf = null;
        SSLContext context = null;
        OutputStream output=null;
        InputStream input = null;
        
    	lastError=0;
        
        try {
        	
        	// Only the CA certificate bundled in the assets is trusted.
        	cf = CertificateFactory.getInstance("X.509");
        	inTrust=PopularAreaUpdater.context.getAssets().open("PublicCA_64.crt");
			ca = cf.generateCertificate(inTrust);
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // An empty in-memory keystore must be loaded before setCertificateEntry can add to it.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca",  ca);
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            context = SSLContext.getInstance("SSL");
            context.init(null,  tmf.getTrustManagers(), null);
            
            URL url = new URL(surl);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        	conn.setSSLSocketFactory(context.getSocketFactory());
        	
      
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(22000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);

				
			String data="";
			
			for(int i=0;i<params.length;i++){
				// values[i] is URL-encoded as UTF-8, and String.valueOf turns a null into the text
				// null. For example, params {version} with values {3} builds version=3& before the
				// trim.
				data=data+params[i]+"="+URLEncoder.encode(String.valueOf(values[i]), "UTF-8")+"&";
			}
			
			// Drops the trailing ampersand; with no params the body stays empty.
			if (!data.equals("")) data = data.substring(0, data.length() - 1);
			
			System.out.println("data ="+data);
			
			output = conn.getOutputStream();
			output.write(data.getBytes());
			output.flush();
	
			int responseCode = conn.getResponseCode();
	
			if (responseCode == HttpsURLConnection.HTTP_OK) {
				input = conn.getInputStream();
				// Trimming and then removing line feeds turns {"a":\n1}\n into {"a":1}; carriage
				// returns are kept.
				response= StreamUtil.readStreamAsString(input).trim().replace("\n", "");	
				
			} else {
				System.out.println("UpdatePopularAreaInfo responseCode ="+responseCode);
			}
	        	
        } catch (Exception e) {
        	lastError=1;
        	e.printStackTrace();
        	System.out.println("handleHttpRequest failed ");
        	
        } 
        finally {
    	    try {
    	    	
    	        if (output != null) {
    	        	output.close();
    	        }
    	        if (input != null) {
    	        	input.close();
    	        }
    	        if (inTrust != null) {
    	        	inTrust.close();
    	        }
    	    } catch (IOException e) {
    	        e.printStackTrace();
    	    }
    	}
		
		return response;
	}
}
