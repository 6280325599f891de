/*
 * Shows one popular area's map image, downloaded over HTTPS, with or without a traffic layer
 * according to a stored preference, plus a label with the image's update time. onCreate sizes the
 * views from the display metrics and reads every URL and the title from
 * PopularAreaUpdater.popularArea, which must be set before the activity starts. loadMap runs
 * MapImageTask, which downloads and downsamples the bitmap and the time stamp off the main thread
 * and then shows them, or falls back to the static bitmapCache. DetourDataTask fills the static
 * caches in the background without touching views. The refresh button and the traffic toggle both
 * call loadMap again.
 */
package com.norvato.android.populararea;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.freeway.BitmapUtils;
import com.norvato.android.common.TouchImageViewNoEvent;
import com.norvato.android.traffic.plus.R;
import traffic.popularArea.PopularAreaUpdater;
import traffic.web.PrefStore;
import traffic.web.StreamUtil;
import traffic.web.ViewSizer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class PopularAreaMapActivity extends Activity {
	/**
	 * Replaced by every loadMap call, so the task callbacks always act on the most recently
	 * created dialog.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Static, so cached images and time strings outlive this activity. Both maps are keyed by
	 * PopularAreaUpdater.lastDataPopularArea and are written from DetourDataTask's background thread.
	 */
	static Map<String, Bitmap> bitmapCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	static Map<String, String> timeTextCache = Collections.synchronizedMap(new HashMap<String, String>()); // 路況時間
	TouchImageViewNoEvent mapView;
	/**
	 * imageUrl and timeUrl feed DetourDataTask only, while the three traffic URLs below feed
	 * MapImageTask.
	 */
	String imageUrl;
	String timeUrl;
	TextView detourTimeView;
	CheckedTextView trafficCheckBox;

	String trafficMapUrl;
	String noTrafficMapUrl;
	String trafficTimeUrl;
	DisplayMetrics displayMetrics = new DisplayMetrics();
	/**
	 * Written by MapImageTask.doInBackground and read by its onPostExecute. Empty means the time
	 * label is cleared, and it keeps its previous value when the time request fails.
	 */
	String updateTime = "";
	/**
	 * Zero means "not measured yet" and keeps the layout listener working until a non-zero top
	 * inset is found.
	 */
	private int statusBarHeight = 0;
	/**
	 * The bitmap MapImageTask last displayed. It is never put into bitmapCache, so recycling it in
	 * onDestroy leaves the cached bitmaps usable by the next instance.
	 */
	Bitmap currentBitmap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.populararea_map);
		// Filled first because every size computed below is a fraction of these pixel counts.
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Must run before the preference reads that follow, which pick the checkbox state and the
		// first map.
		PrefStore.init(this);
		// view
		RelativeLayout lytTimes = (RelativeLayout) findViewById(R.id.popularAreaMap_Layout1);
		double[] sizes = { 1.0, 0.120 };
		double[] margins = { 0.005, 0.001, 0.005, 0.001 };
		BitmapUtils.applyPercentLayout(lytTimes, displayMetrics.widthPixels,
				displayMetrics.heightPixels, sizes, margins);

		RelativeLayout lytMapImg = (RelativeLayout) findViewById(R.id.popularAreaMap_Layout2);
		lytMapImg.setBackgroundColor(Color.parseColor("#FFFFFF"));

		RelativeLayout lytTopTitle = (RelativeLayout) findViewById(R.id.popularAreaMap_Layout3);

		double[] sizes3 = { 1.0, 0.08 };
		double[] margins3 = { 0.001, 0.001, 0.001, 0.001 };
		BitmapUtils.applyPercentLayoutWithRule(lytTopTitle,
				displayMetrics.widthPixels, displayMetrics.heightPixels,
				sizes3, margins3, RelativeLayout.ALIGN_PARENT_BOTTOM);

		TextView popularAreaTitle = (TextView) findViewById(R.id.textView_popularAreaMapTitle);
		// Dereferences the shared popularArea, so starting this screen before it is set fails
		// here.
		popularAreaTitle.setText(PopularAreaUpdater.popularArea.getTitle());

		
		Button btnClose = (Button) findViewById(R.id.button_popularAreaMapTitle);
		ViewGroup.LayoutParams wParam3 = btnClose
				.getLayoutParams();
		// Both sides derive from the width: a 1080-pixel-wide screen gives 183 × 140.
		wParam3.width = (int) (displayMetrics.widthPixels * 0.17);
		wParam3.height = (int) (displayMetrics.widthPixels * 0.13);

		btnClose.setLayoutParams(wParam3);
		btnClose.setOnClickListener(new CloseClickListener());

		trafficMapUrl = PopularAreaUpdater.popularArea.getTrafficMapUrl();
		noTrafficMapUrl = PopularAreaUpdater.popularArea.getNoTrafficMapUrl();
		trafficTimeUrl = PopularAreaUpdater.popularArea.getTrafficTimeUrl();
		imageUrl = PopularAreaUpdater.popularArea.getImageUrl();
		timeUrl = PopularAreaUpdater.popularArea.getTimeUrl();

		detourTimeView = (TextView) findViewById(R.id.textView_detourTime);

		trafficCheckBox = (CheckedTextView) findViewById(R.id.checkTraffic);
		trafficCheckBox.setText("路況");
		// The checkbox starts from the same preference that picks the first map below, so the two
		// agree.
		trafficCheckBox.setChecked(PrefStore.isFreewayDetourTraffic());
		trafficCheckBox.setOnClickListener(new TrafficToggleListener());
		ImageView detourRefreshImageView = (ImageView) findViewById(R.id.imageView_detour_refresh);
		detourRefreshImageView.setImageResource(R.drawable.ic_action_refresh);
		detourRefreshImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// For a 1080 × 1920 screen this asks for 154 × 160 pixels.
		ViewSizer.setSize(detourRefreshImageView, displayMetrics.widthPixels / 7,
				displayMetrics.heightPixels / 12);
		detourRefreshImageView.setOnClickListener(new RefreshClickListener());

		mapView = (TouchImageViewNoEvent) findViewById(R.id.imageViewTrafficDetourMap);

		// The no-traffic map has no time URL, so its time label stays blank.
		if (PrefStore.isFreewayDetourTraffic()) {
			loadMap(trafficMapUrl, trafficTimeUrl);
		} else {
			loadMap(noTrafficMapUrl, "");
		}

		if (timeTextCache.equals("")) {
			loadDetourTime(imageUrl, timeUrl, "true", "true");
		} else {
			String timeTextCacheTemp = timeTextCache.get(PopularAreaUpdater.lastDataPopularArea);
			// The "false" image flag skips the image download, so only the time string is
			// refreshed into timeTextCache.
			loadDetourTime(imageUrl, timeUrl, "false", "true");
			if (!timeTextCache.equals(timeTextCacheTemp)
					|| bitmapCache == null) {

				loadDetourTime(imageUrl, timeUrl, "true", "false");
			}
		}
		mapView.setmActivity(this);
		mapView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// The listener is never removed, so this guard makes the measurement
						// happen once.
						if (statusBarHeight != 0)
							return;
						Rect frame = new Rect();
						getWindow().getDecorView()
								.getWindowVisibleDisplayFrame(frame);
						statusBarHeight = frame.top;
						// The map view gets 70% of the screen height minus the status bar. For
						// example, 1920 × 0.7 = 1344, minus 72 gives 1272.
						mapView.setScreen_H(((int) (displayMetrics.heightPixels * 0.7)) - statusBarHeight);
						mapView.setScreen_W(displayMetrics.widthPixels);
					}

				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mapView = null;

		// Only the bitmap this activity displayed from a fresh download is recycled, never one
		// taken from bitmapCache.
		if (currentBitmap != null && !currentBitmap.isRecycled()) {
			currentBitmap.recycle();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	};

	private void loadMap(String url, String timeUrl) {
		// The dialog has to exist before execute, because onPreExecute and onProgressUpdate use
		// progressDialog right away.
		showProgressDialog();
		new MapImageTask().execute(url, timeUrl);
	}

	private void loadDetourTime(String imageUrl, String timeUrl,
			String isreload, String isreloadTime) {
		// The four arguments are positional: image URL, time URL, then the image and time flags,
		// each compared with "true".
		new DetourDataTask().execute(imageUrl, timeUrl, isreload, isreloadTime);

	}

	/**
	 * Builds a POST connection that trusts only the CA certificate bundled in the assets. On any
	 * exception it prints the trace and returns whatever it built so far, null if openConnection
	 * was never reached. Callers dereference the result inside their own try blocks.
	 */
	private HttpsURLConnection openHttpsConnection(String urlStr)  {
		HttpsURLConnection urlConnection = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate ca = cf.generateCertificate(getAssets().open(
					"PublicCA_64.crt"));
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with nulls creates an empty store, so the bundled CA is the only trust
			// anchor the factory sees.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);
			URL url = new URL(urlStr);
			urlConnection = (HttpsURLConnection) url.openConnection();

			urlConnection.setSSLSocketFactory(context.getSocketFactory());

			urlConnection.setRequestMethod("POST");
			// Waits 22 s to connect and 30 s for each read.
			urlConnection.setConnectTimeout(22000);
			urlConnection.setReadTimeout(30000);
			urlConnection.setDoOutput(true);
			// getOutputStream opens the connection, and since nothing is written the POST body
			// stays empty.
			urlConnection.getOutputStream().flush();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return urlConnection;
	}

	/**
	 * Downloads the map at urls[0] and its time at urls[1] (none when empty). It returns null on a
	 * non-200 response or on any exception.
	 */
	class MapImageTask extends AsyncTask<String, Integer, Bitmap> {

		protected void onPostExecute(Bitmap result) {
			progressDialog.cancel();
			String time = "";
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				// An empty stamp clears the label. Otherwise a 14-digit yyyyMMddHHmmss value is
				// rewritten with dashes and colons after the prefix. On a ParseException the label
				// keeps its earlier text.
				if (updateTime.equals("")) {
					detourTimeView.setText((time));
				} else {
					Date date = sdf.parse(updateTime);

					time = sdf2.format(date);
					detourTimeView.setText(("圖片更新:" + time));
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

			if (result == null || mapView == null) {
				// the view is gone once the activity has been destroyed
				if (mapView != null) {
					mapView.setImageBitmap(PopularAreaMapActivity.bitmapCache
							.get(PopularAreaUpdater.lastDataPopularArea));
				}
				Toast.makeText(PopularAreaMapActivity.this,
						"非常抱歉，目前無法取得路況，請稍後再試，謝謝!", Toast.LENGTH_LONG).show();
			} else {
				// Recorded so that onDestroy can recycle it.
				currentBitmap = result;
				mapView.setImageBitmap(result);
			}

		}

		protected void onProgressUpdate(Integer... progress) {
			progressDialog.setProgress(progress[0]);
		}

		protected void onCancelled() {
			progressDialog.setProgress(0);
		}

		protected void onPreExecute() {
			progressDialog.setProgress(0);
		}

		protected Bitmap doInBackground(String... urls) {
			// This is the only progress published, so the bar stays at zero until the dialog is
			// cancelled.
			publishProgress(0);
			Bitmap result = null;
			BufferedInputStream bis;
			try {
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				Certificate ca = cf.generateCertificate(getAssets().open(
						"PublicCA_64.crt"));
				KeyStore keyStore = KeyStore.getInstance(KeyStore
						.getDefaultType());
				keyStore.load(null, null);
				keyStore.setCertificateEntry("ca", ca);
				TrustManagerFactory tmf = TrustManagerFactory
						.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(keyStore);
				SSLContext context = SSLContext.getInstance("TLSv1.2");
				context.init(null, tmf.getTrustManagers(), null);
				URL url = new URL(urls[0]);
				System.out.println(urls[0]);
				// This changes the process-wide default, which is what makes the separate
				// url.openStream() request below trust the bundled CA too.
				HttpsURLConnection.setDefaultSSLSocketFactory(context
						.getSocketFactory());
				HttpsURLConnection conn = (HttpsURLConnection) url
						.openConnection();
				// Asks for an uncompressed body, so the bytes read are the raw image.
				conn.setRequestProperty("Accept-Encoding", "identity");
				conn.setRequestMethod("POST");
				conn.setConnectTimeout(22000);
				conn.setReadTimeout(30000);
				conn.setDoOutput(true);
				conn.getOutputStream().flush();
				int responseCode = conn.getResponseCode();
				System.out.println("responseCode:" + responseCode);
				// Returning null sends onPostExecute to the cached-bitmap fallback and the toast.
				if (responseCode != HttpsURLConnection.HTTP_OK) {
					System.out
							.println("PopularAreaMapActivity responseCode =" + responseCode);
					return result;
				}
				System.out.println(conn.getContentLength());
				// This opens a second request (a plain GET) on the same URL rather than reading
				// conn's stream.
				bis = new BufferedInputStream(url.openStream());
				ByteArrayOutputStream os1 = new ByteArrayOutputStream();
				byte[] temp1 = new byte[1024];
				int c;
				long total = 0;
				int count = bis.read(temp1);
				System.out.println("count:" + count + "filelength:" + 41562);
				// keep the first chunk as part of the image data
				if (count != -1) {
					os1.write(temp1, 0, count);
				}
				while ((c = bis.read(temp1)) != -1) {
					total += c;
					System.out.println("total:" + total);
					os1.write(temp1, 0, c);
					os1.flush();
				}
				System.out.println("test1");
				System.out.println("test2");
				byte[] picture = os1.toByteArray();
				System.out.println("test3");
				System.out.println("test4:" + picture.length);
				BitmapFactory.Options options = new BitmapFactory.Options();
				int reqWidth = displayMetrics.widthPixels;
				// Decoding targets the full width and 75% of the height, for example 1440 pixels
				// on a 1920-pixel-tall screen.
				int reqHeight = (int) (displayMetrics.heightPixels * 0.75);
				// The sample size is worked out from the image's bounds, read first
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
				options.inJustDecodeBounds = false;
				options.inSampleSize = BitmapUtils.calculateInSampleSize(
						options, reqWidth, reqHeight);
				options.inPurgeable = true;
				options.inInputShareable = true;
				System.out.println("test5");
				result = BitmapFactory.decodeByteArray(picture, 0,
						picture.length, options);
				// The time is fetched after the bitmap is decoded, so if this request throws, the
				// decoded bitmap is still returned and updateTime keeps its old value.
				updateTime = urls[1].equals("") ? "" : StreamUtil.readStreamAsString(openHttpsConnection(urls[1]).getInputStream()).trim();
				os1.close();
				bis.close();
				System.out.println("test6");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	}

	/**
	 * urls holds the image URL, the time URL, and two "true"/"false" flags that choose which of
	 * the two to download. Results go only into the static caches under
	 * PopularAreaUpdater.lastDataPopularArea, and the task always returns null.
	 */
	class DetourDataTask extends AsyncTask<String, Integer, Bitmap> {
		// 圖片未更新時，只取得路況時間即可

		protected Bitmap doInBackground(String... urls) {
			try {
				// Any flag value other than the exact string "true" skips that download.
				if (urls[2].equals("true")) {
					// A failure here skips the time download below as well, because both parts
					// share one try block.
					HttpsURLConnection conn = openHttpsConnection(urls[0]);
					conn.getResponseCode();
					conn.getContentLength();
					InputStream is = conn.getInputStream();
					ByteArrayOutputStream os1 = new ByteArrayOutputStream();
					byte[] temp1 = new byte[1024];
					int c;
					while ((c = is.read(temp1)) != -1) {
						os1.write(temp1, 0, c);
						os1.flush();
					}
					os1.close();
					is.close();
					byte[] picture = os1.toByteArray();

					BitmapFactory.Options options = new BitmapFactory.Options();
					int reqWidth = displayMetrics.widthPixels;
					int reqHeight = (int) (displayMetrics.heightPixels * 0.75);
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
					options.inJustDecodeBounds = false;
					options.inSampleSize = BitmapUtils.calculateInSampleSize(
							options, reqWidth, reqHeight);
					options.inPurgeable = true;
					options.inInputShareable = true;
					// The key is read at the moment of the put on this background thread, so it
					// reflects whichever area is current then.
					bitmapCache.put(PopularAreaUpdater.lastDataPopularArea,
							BitmapFactory.decodeByteArray(picture, 0,
									picture.length, options));
					System.out.println("catch detour No Traffic end");
				}
				if (urls[3].equals("true")) {
					System.out.println("catch detour No Traffic");
					// get time string
					HttpsURLConnection conn = openHttpsConnection(urls[1]);
					conn.getResponseCode();
					conn.getContentLength();
					InputStream is = conn.getInputStream();
					ByteArrayOutputStream os2 = new ByteArrayOutputStream();
					byte[] temp1 = new byte[1024];
					int c;
					while ((c = is.read(temp1)) != -1) {
						os2.write(temp1, 0, c);
						os2.flush();
					}
					os2.close();
					is.close();
					// Stored untrimmed and decoded with the platform default charset, unlike
					// updateTime, which is trimmed.
					timeTextCache.put(PopularAreaUpdater.lastDataPopularArea, os2.toString());
					System.out.println("getdetourWithNoTrafficTimeStr:"
							+ timeTextCache);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	private void showProgressDialog() {
		// A new dialog is created on every call. Being cancelable, it can be dismissed while the
		// task keeps running.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("下載圖片中...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.setMax(100);
		progressDialog.show();
	}

	class RefreshClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Reads the stored preference, not the checkbox, and relies on TrafficToggleListener
			// keeping the two in step.
			if (PrefStore.isFreewayDetourTraffic()) {
				loadMap(PopularAreaUpdater.popularArea.getTrafficMapUrl(),
						PopularAreaUpdater.popularArea.getTrafficTimeUrl());
			} else {
				loadMap(PopularAreaUpdater.popularArea.getNoTrafficMapUrl(),
						"");
			}
		}
	}

	class CloseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
		}
	}

	class TrafficToggleListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The listener flips the check mark itself and persists the new choice before loading
			// the matching map, so the preference and the display change together.
			if (trafficCheckBox.isChecked()) {
				trafficCheckBox.setChecked(false);
				PrefStore.setFreewayDetourTraffic(false);
				loadMap(PopularAreaUpdater.popularArea.getNoTrafficMapUrl(),
						"");

			} else {
				trafficCheckBox.setChecked(true);
				PrefStore.setFreewayDetourTraffic(true);
				loadMap(PopularAreaUpdater.popularArea.getTrafficMapUrl(),
						PopularAreaUpdater.popularArea.getTrafficTimeUrl());
			}
		}
	}
}
