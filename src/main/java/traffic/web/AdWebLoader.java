/*
 * Loads advertisement pages into a WebView for a city, the freeway or a travel road, each time
 * setting a plain WebViewClient and enabling JavaScript and overlay scrollbars. For the freeway
 * page, an AdLoadTask probes the ad URL off the UI thread with fetchResponseCode, which opens an
 * HTTPS connection trusting only a certificate from the app's assets. Back on the UI thread, the
 * task reloads the ad or switches to a bundled HTML page. The static context must be assigned
 * before that probe runs.
 */
package traffic.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AdWebLoader {

    /**
     * Read only by fetchResponseCode to open the certificate asset. If it is still null, the
     * resulting NullPointerException is caught there, the probe yields -1 and the freeway view
     * shows the bundled page.
     */
    public static Context context;

    @SuppressLint("SetJavaScriptEnabled")
    public static void loadCityAd(WebView webView, String cityName){
        webView.loadUrl("https://traffic.example/TrafficInfo/Advertisement/city/AdWeb.jsp?city=" + cityName);

        // With a WebViewClient set, links clicked in the page open inside this WebView rather than
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setScrollContainer(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void loadFreewayAd(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        String adUrl = "https://traffic.example/TrafficInfo/Advertisement/AdWebFreeway.jsp";
        // The ad starts loading at once; the probe later either loads the same URL again or
        // replaces it with the local page.
        webView.loadUrl(adUrl);

        webView.setWebViewClient(new WebViewClient());
        // Falls back to the bundled page when the ad server does not answer with 200
        AdLoadTask adLoadTask = new AdLoadTask(webView);
        adLoadTask.execute(adUrl);

        webSettings.setJavaScriptEnabled(true);
        webView.setScrollContainer(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void loadTravelAreaAd(WebView webView, String travelRoadId) {
        webView.loadUrl("");
        webView.loadUrl("https://traffic.example/TrafficInfo/Advertisement/travelArea/AdWeb.jsp?travelRoadID=" + travelRoadId);

        webView.setWebViewClient(new WebViewClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setScrollContainer(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    static class AdLoadTask extends AsyncTask<String, Integer, Integer> {
        WebView webView;
        String url;
        public AdLoadTask(WebView webView){
            this.webView = webView;
        }

        @Override
        protected Integer doInBackground(String... url) {
            // Kept so that onPostExecute, which receives only the status code, can reload the same
            // address.
            this.url = url[0];
            return fetchResponseCode(url[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            //doing on UI thread
            System.out.println("Webpost:" + result);

            // Any status other than 200, including -1 from a failed probe, shows the asset page.
            if(result == HttpsURLConnection.HTTP_OK) {
                webView.loadUrl(url);
            }else{
                webView.loadUrl("file:///android_asset/adWebIndex.html");
            }
        }
    }

    /**
     * Returns the HTTP status of a request to url, or -1 if any step throws, from loading the
     * certificate through reading the status. The finally block still disconnects and closes the
     * asset stream in that case.
     */
    private static int fetchResponseCode(String url) {
        HttpsURLConnection connection = null;
        int response = 0;

        InputStream stream = null;
        try {
            // Load CAs from an InputStream
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            stream = context.getAssets().open("PublicCA_64.crt");
            Certificate ca;

            ca = cf.generateCertificate(stream);

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(null, null);
            // The key store holds that one certificate, so the TLS context trusts only chains that
            // lead to it, not the device's default authorities.
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, tmf.getTrustManagers(), null);
            // Tell the URLConnection to use a SocketFactory from our SSLContext
            URL connectURL = new URL(url);
            connection = (HttpsURLConnection)connectURL.openConnection();
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            // Waits up to 22 seconds to connect and 25 seconds for the response.
            connection.setConnectTimeout(22000);
            connection.setReadTimeout(25000);
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setDoOutput(true);
            response = connection.getResponseCode();
        } catch (Exception err) {
            err.printStackTrace();
            System.out.println("handleHttpRequest failed ");
            return -1;
        }finally {
            if(connection != null)
                connection.disconnect();
            if(stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }

        return response;
    }
}
