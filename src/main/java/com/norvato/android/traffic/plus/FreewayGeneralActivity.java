/*
 * Shows a freeway traffic overview map for one of three regions (north, central, south) and lets
 * the user switch regions with three buttons. Layout pieces are sized as fractions of the screen
 * measured in onCreate. Each map load opens a progress dialog and then runs MapImageTask. The task
 * fetches a text body holding the image address, downloads that image and decodes it at a reduced
 * sample size. onPostExecute puts the bitmap on the map view and clears the loading flag that
 * showProgressDialog checks. onDestroy recycles the map and background bitmaps.
 */
package com.norvato.android.traffic.plus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norvato.android.common.TouchImageView;
import com.norvato.android.googleanalytics.AnalyticsApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.freeway.BitmapUtils;
import traffic.web.AdWebLoader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FreewayGeneralActivity extends Activity {
	boolean debugEnabled = false;
	final DisplayMetrics displayMetrics = new DisplayMetrics();// 取得螢幕高寬
	private int statusBarHeight;
	boolean loading = false;

	Bitmap mapBitmap = null;
	private TouchImageView mapImageView;
	RelativeLayout backgroundLayout = null;
	private BitmapDrawable backgroundDrawable = null;
	private ProgressDialog progressDialog;

	private Tracker tracker;// Add for Google Analytics
	private String screenName = "國快道路況_路況總覽";// Google Analytics 畫面名稱

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.freeway_general_main);

		// Add for Google Analytics
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		tracker = application.getTracker();
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
		Log.d("FreewayGeneralActivity", "Analytics, sent screen name: " + screenName);

		// The display metrics must be filled here, before any of the percentage sizing below reads
		// widthPixels and heightPixels.
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);// 螢幕高寬

		//Top layout: height 12%, width 100% screen ; 設定Top Layout
		double[] hwRate_toplayout = {1.0, 0.12}; //W,H圖片實際寬高與pixel寬高比率
		double[] margins_toplayout = {0.005, 0.001, 0.005, 0.001};//左上右下
		RelativeLayout topLayout = (RelativeLayout)findViewById(R.id.freeway_general_main_layout1);
		BitmapUtils.applyPercentLayout(topLayout, displayMetrics.widthPixels, displayMetrics.heightPixels, hwRate_toplayout, margins_toplayout);

		//background layout: width 100%, height 80% screen ; 使用螢幕寬及80%螢幕高作為背景
		backgroundLayout = (RelativeLayout)findViewById(R.id.freeway_general_main_layout2);
		Resources res = getResources();
		// The background is decoded to fit the full width and 80% of the height, so a large
		// resource is not loaded at full size.
		Bitmap b = BitmapUtils.decodeSampledBitmap(res, R.drawable.main_bg, displayMetrics.widthPixels, (int)(displayMetrics.heightPixels * 0.80));
		backgroundDrawable = new BitmapDrawable(b);
		backgroundLayout.setBackgroundDrawable(backgroundDrawable);

		//Bottom layout: height 8%, width 100% screen, align parent bottom ; 設定底下廣告 Layout
		double[] hwRate_bottom = {1.0,0.08};
		double[] margins_bottom = {0.001, 0.001, 0.001, 0.001};//左上右下
		RelativeLayout bottomLayout = (RelativeLayout)findViewById(R.id.freeway_general_main_layout3);
		BitmapUtils.applyPercentLayoutWithRule(bottomLayout, displayMetrics.widthPixels, displayMetrics.heightPixels, hwRate_bottom, margins_bottom, RelativeLayout.ALIGN_PARENT_BOTTOM);

		AdWebLoader.loadFreewayAd((WebView) findViewById(R.id.AdWebViewFreewayGenreral));
		AdWebLoader.context = this;

		//設定路況總覽 button
		Button buttonTitle = (Button)findViewById(R.id.button_freewayGeneralMainTitle);
		ViewGroup.LayoutParams params = buttonTitle.getLayoutParams();
		// Both button dimensions come from the screen width, so the button keeps its shape across
		// heights; on a 1080-pixel-wide screen it is 291×140.
		params.width = (int)(displayMetrics.widthPixels * 0.27);
		params.height = (int)(displayMetrics.widthPixels * 0.13);
		buttonTitle.setLayoutParams(params);
		buttonTitle.setOnClickListener(new FinishClickListener());

		mapImageView = (TouchImageView)findViewById(R.id.imageViewTrafficGeneralMain);
		mapImageView.attachActivity(this);
		loadMap();//載入地圖

		// The static area is set to "n" to match the area=n address that loadMap has just
		// requested.
		mapImageView.setmActivity(this);
		TouchImageView.area = "n";

		mapImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				// The global-layout callback fires on every layout pass. The zero check makes the
				// status-bar measurement run once, though it repeats while the frame's top is
				// still 0.
				if (statusBarHeight == 0) {
					Rect rectangle = new Rect();
					Window window = getWindow();
					window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
					statusBarHeight = rectangle.top;
					// For example, with a 1920-pixel screen height and a 72-pixel status bar, the
					// image height is 1344 - 72 = 1272.
					mapImageView.setScreen_H( (int)(displayMetrics.heightPixels * 0.70) - statusBarHeight);//圖片高度 = 70%螢幕高 - statusBarHeight
					mapImageView.setScreen_W(displayMetrics.widthPixels);
				}
			}
		});

		// 北中南區切換按鈕

		final Button northButton = (Button) findViewById(R.id.button_freewayNorth);
		final Button centralButton = (Button) findViewById(R.id.button_freewayCentral);
		final Button southButton = (Button) findViewById(R.id.button_freewaySouth);

		Bitmap pressed = ((BitmapDrawable) getResources().getDrawable(R.drawable.road_press)).getBitmap();
		Resources res_pressed = getResources();
		// The selected-state background is scaled to a third of the width by a fifteenth of the
		// height; on a 1080×1920 screen that is 360×128. The central and south buttons share the
		// one upBG instance.
		Drawable downBG = new BitmapDrawable(res_pressed, (Bitmap.createScaledBitmap(pressed, displayMetrics.widthPixels / 3,
																						displayMetrics.heightPixels / 15, true)));
		downBG.setBounds(0, 0, downBG.getIntrinsicWidth(), downBG.getIntrinsicHeight());

		Bitmap unpressed = ((BitmapDrawable) getResources().getDrawable(R.drawable.road_nonpress)).getBitmap();
		Resources res_unpressed = getResources();
		Drawable upBG = new BitmapDrawable(res_unpressed, (Bitmap.createScaledBitmap(unpressed, displayMetrics.widthPixels / 3,
																					   displayMetrics.heightPixels / 15, true)));
		downBG.setBounds(0, 0, downBG.getIntrinsicWidth(), downBG.getIntrinsicHeight());

		// North starts in the selected style because the first load in loadMap requests the north
		// region.
		northButton.setBackgroundDrawable(downBG);
		northButton.setTextColor(Color.BLACK);
		northButton.setTextSize(18);

		centralButton.setBackgroundDrawable(upBG);
		centralButton.setTextColor(Color.WHITE);
		centralButton.setTextSize(18);

		southButton.setBackgroundDrawable(upBG);
		southButton.setTextColor(Color.WHITE);
		southButton.setTextSize(18);

		northButton.setOnClickListener(new View.OnClickListener() {// 北
			@Override
			public void onClick(View v) {
				// Google Analytics
				tracker.send(new HitBuilders.EventBuilder().setCategory(screenName).setAction("Push").setLabel("北區").build());

				// Each region handler applies the same toggle: the tapped button gets downBG with
				// black text, and the other two get upBG with white text.
				northButton.setBackgroundDrawable(downBG);
				northButton.setTextColor(Color.BLACK);
				centralButton.setBackgroundDrawable(upBG);
				centralButton.setTextColor(Color.WHITE);
				southButton.setBackgroundDrawable(upBG);
				southButton.setTextColor(Color.WHITE);

				// The static area value tracks the region whose map is being requested. It is
				// written before the download starts, so it changes even if the load fails.
				TouchImageView.area = "n";
				// showProgressDialog must run before execute, because the task's callbacks write
				// to progressDialog.
				showProgressDialog();
				new MapImageTask().execute(new String[] { "https://maps.example/TrafficInfo/AndroidData/v1/freeway/FreewayMapImg.jsp?area=n&zoom=4" });
			}// onClick
		});

		centralButton.setOnClickListener(new View.OnClickListener() {// 中
			@Override
			public void onClick(View v) {
				// Google Analytics
				tracker.send(new HitBuilders.EventBuilder().setCategory(screenName).setAction("Push").setLabel("中區").build());

				northButton.setBackgroundDrawable(upBG);
				northButton.setTextColor(Color.WHITE);
				centralButton.setBackgroundDrawable(downBG);
				centralButton.setTextColor(Color.BLACK);
				southButton.setBackgroundDrawable(upBG);
				southButton.setTextColor(Color.WHITE);

				TouchImageView.area = "c";
				showProgressDialog();
				new MapImageTask()
						.execute(new String[] { "https://maps.example/TrafficInfo/AndroidData/v1/freeway/FreewayMapImg.jsp?area=c&zoom=4" });
			}// onClick
		});

		southButton.setOnClickListener(new View.OnClickListener() {// 南
			@Override
			public void onClick(View v) {
				// Google Analytics
				tracker.send(new HitBuilders.EventBuilder().setCategory(screenName).setAction("Push").setLabel("南區").build());

				northButton.setBackgroundDrawable(upBG);
				northButton.setTextColor(Color.WHITE);
				centralButton.setBackgroundDrawable(upBG);
				centralButton.setTextColor(Color.WHITE);
				southButton.setBackgroundDrawable(downBG);
				southButton.setTextColor(Color.BLACK);

				TouchImageView.area = "s";
				showProgressDialog();
				new MapImageTask().execute(new String[] { "https://maps.example/TrafficInfo/AndroidData/v1/freeway/FreewayMapImg.jsp?area=s&zoom=4" });
			}// onClick
		});
	}

	class FinishClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
		}
	}

	class MapImageTask extends AsyncTask<String, Integer, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {

			// Progress is reported in two phases that together fill the dialog's 0–100 range. The
			// first response covers 0–10 and the image download covers 10–100.
			publishProgress(0);

			Bitmap bitmap = null;
			HttpURLConnection connection;
			InputStream inputStream;

			if (debugEnabled){
				Log.d("FreewayGeneralActivity", "doInBackground");
			}

			try {
				// The first request returns a short text body, not an image. That body is the
				// address of the image to download next.
				connection = (HttpURLConnection) new URL(params[0]).openConnection();
				connection.setReadTimeout(30000);
				connection.connect();//開始連線
				Log.d("FreewayGeneralActivity","getResponseCode="+connection.getResponseCode());
				Log.d("FreewayGeneralActivity","responseMessage="+connection.getResponseMessage());

				int fileLength = connection.getContentLength();//回傳圖片網址的檔案長度
				Log.d("FreewayGeneralActivity","fileLength="+fileLength);

				inputStream = new BufferedInputStream(connection.getInputStream());
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();//佔位,輸出用
				byte data[] = new byte[1024];//資料
				long total = 0;//累計長度

				int count;

				//若有資料則count不會為-1,若為-1表示到末端了
				while ((count = inputStream.read(data)) != -1) {
					total += count;//累計目前長度
					outputStream.write(data, 0, count);//寫入
					outputStream.flush();
					// Maps bytes read onto the 0–10 band. For example, with a 2048-byte body, 1024
					// bytes gives 1024*10/2048 = 5.
					publishProgress((int) (total * 10 / fileLength));//回應進度比
				}

				outputStream.close();
				inputStream.close();

				// The body is converted with the platform default charset. Quotes and backslashes
				// are then stripped, so a JSON-style quoted string becomes a bare address.
				String imgUrl = outputStream.toString();
				imgUrl = imgUrl.replace("\"", "");
				imgUrl = imgUrl.replace("\\", "");

				if (debugEnabled){
					Log.d("FreewayGeneralActivity", "imgUrl=" + imgUrl);
				}

				// An empty body skips the image download entirely. The task then returns a null
				// bitmap, and onPostExecute shows the error toast.
				if (imgUrl != null && !imgUrl.equals("")) {
					URL url = new URL(imgUrl);
					HttpURLConnection connection2 = (HttpURLConnection) url.openConnection();
					connection2.setReadTimeout(30000);

					if (debugEnabled) {
						Log.d("FreewayGeneralActivity", "connection2.getResponseCode=" + connection2.getResponseCode());
						Log.d("FreewayGeneralActivity", "connection2 responseMessage=" + connection2.getResponseMessage());
					}

					// This stream is closed and replaced below when the server answers 302.
					inputStream = new BufferedInputStream(url.openStream());

					// 302 時改從重定向的網址下載圖片
					if(connection2.getResponseCode()==HttpURLConnection.HTTP_MOVED_TEMP){
						// On a 302 the image is fetched from the Location header through a new
						// connection, and the stream opened above is closed first.
						imgUrl = connection2.getHeaderField("Location");
						if (debugEnabled){
							Log.d("FreewayGeneralActivity", "ResponseCode=302,需獲得重定向的imgUrl");
						}
						inputStream.close();
						connection2.disconnect();
						connection2 = (HttpURLConnection) new URL(imgUrl).openConnection();
						connection2.setConnectTimeout(30000);
						inputStream = connection2.getInputStream();
					}

					// After a redirect, this length comes from the new connection, because
					// connection2 was reassigned.
					fileLength = connection2.getContentLength();//取得檔案長度
					outputStream = new ByteArrayOutputStream();
					data = new byte[1024];
					total = 0;

					while ((count = inputStream.read(data)) != -1) {
						total += count;
						outputStream.write(data, 0, count);
						outputStream.flush();

						// Maps image bytes onto the 10–100 band. For example, with 4000 bytes
						// total, 2000 read gives 2000*90/4000 + 10 = 55.
						publishProgress((int) (total * 90 / fileLength + 10));//回應進度比
					}

					outputStream.close();
					inputStream.close();
					connection2.disconnect();
					data = outputStream.toByteArray();

					BitmapFactory.Options options = new BitmapFactory.Options();
					// The first decode only reads the image size into options. The sample size is
					// then chosen from that size against the screen width and 75% of the height,
					// and the second decode loads the reduced bitmap.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(data, 0, data.length, options);
					int width = displayMetrics.widthPixels;
					int height = (int)(displayMetrics.heightPixels * 0.75);
					options.inSampleSize = BitmapUtils.calculateInSampleSize(options, width, height);
					options.inJustDecodeBounds = false;
					options.inPurgeable = true;
					options.inInputShareable = true;

					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				}

			} catch (Exception e) {
				// Any failure in either request or the decode makes the task return null, which
				// leads to the error toast.
				e.printStackTrace();
				return null;
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// This runs on the UI thread. Clearing loading here lets the next region tap create a
			// fresh dialog.
			progressDialog.cancel();
			loading = false;
			Context context=FreewayGeneralActivity.this;

			// onDestroy sets mapImageView to null, so a result that arrives after destroy goes to
			// the else branch instead of being displayed.
			if (result != null && mapImageView != null){
				// mapBitmap keeps the latest bitmap so onDestroy can recycle it.
				mapBitmap = result;
				mapImageView.setImageBitmap(result);
				Toast.makeText(context, "長按交流道中間可跳至詳細時速頁面", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, "非常抱歉，目前無法取得路況總覽圖片，請稍後再試，謝謝!", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The values come from publishProgress in doInBackground and fall within the dialog's
			// max of 100.
			progressDialog.setProgress(values[0]);
		}

		@Override
		protected void onCancelled() {
			progressDialog.setProgress(0);
		}

		@Override
		protected void onPreExecute() {
			// This runs after showProgressDialog has created the dialog, so progressDialog is not
			// null here.
			progressDialog.setProgress(0);
		}
	}

	private void loadMap() {
		showProgressDialog();
		// Requests the north region, matching the initial button styling and the area value set in
		// onCreate.
		new MapImageTask().execute( new String[] {"https://maps.example/TrafficInfo/AndroidData/v1/freeway/FreewayMapImg.jsp?area=n&zoom=4"});
	}

	private void showProgressDialog(){
		// While a download is in progress, a second call keeps the existing dialog and does not
		// create another.
		if (loading){
			return;
		} else {
			loading = true;
		}

		progressDialog = new ProgressDialog(FreewayGeneralActivity.this);
		progressDialog.setMessage("下載圖片中...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// 水平進度條
		progressDialog.setIndeterminate(false);
		// Dismissing the dialog with the back key does not stop the task. The task still finishes,
		// and onPostExecute still runs.
		progressDialog.setCancelable(true); // 按返回鍵可取消
		progressDialog.setMax(100);
		progressDialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapImageView = null;
		// The map bitmap is recycled only if a load succeeded and it has not already been
		// recycled.
		if (mapBitmap != null && !mapBitmap.isRecycled()){
			mapBitmap.recycle();
		}
		// Clears the background drawable's callback so it no longer refers back to its view before
		// its bitmap is recycled.
		backgroundLayout.getBackground().setCallback(null);
		if (backgroundDrawable != null && !backgroundDrawable.getBitmap().isRecycled()){
			backgroundDrawable.getBitmap().recycle();
		}
	}
}
