/*
 * Shows a road map web page for one route number, passed in as the "sno" extra, inside a WebView
 * with a back button laid over it. onCreate sets up the WebView, starts the load, and then creates
 * the Handler that the page callbacks send messages to. Message 0, sent when a page starts, shows
 * a spinner dialog; message 1, sent when progress reaches 100, hides it. The Back key walks the
 * WebView history first and closes the screen only when no history is left.
 */
package com.norvato.android.subscribe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.norvato.android.traffic.plus.R;

@SuppressLint("HandlerLeak")
public class SubscribeRoadMapActivity extends Activity {
	/**
	 * Set in initWebView, which onCreate calls before loadUrl; onKeyDown also relies on it being
	 * set.
	 */
	WebView webView;
	/**
	 * Assigned in onCreate only after loadUrl; the page callbacks that use it are delivered later,
	 * on the main thread.
	 */
	Handler handler;
	/**
	 * One dialog shared by all page loads: shown on message 0, hidden on message 1 so it can be
	 * shown again, and dismissed only when Back closes the screen.
	 */
	ProgressDialog progressDialog;
	DisplayMetrics metrics = new DisplayMetrics();

	/** 建立返回上一頁按鈕 */
	private RelativeLayout buildBackLayout() {
		// Returns a wrapper layout whose only child is a button at its top left. onCreate adds the
		// wrapper as the last child of the WebView's parent layout. The button finishes the
		// activity directly and skips the WebView history that the Back key walks.
		RelativeLayout layout = new RelativeLayout(this);
		// button返回按鈕
		Button back = new Button(this);
		back.setText(getResources().getText(R.string.buttonBackTitle).toString());
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// 加入至relative layout
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layout.addView(back, relativeParams);
		return layout;
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void initWebView() {
		// 設定等待視窗
		progressDialog = new ProgressDialog(SubscribeRoadMapActivity.this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("資料下載中...");
		// 取得webview
		webView = (WebView) findViewById(R.id.subscriberoadmap_webView);
		// 取得webview設定
		WebSettings webSettings = webView.getSettings();
		// 禁止由檔案URL存取其他內容
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		// enable javascript
		webSettings.setJavaScriptEnabled(true);
		// 使用可以縮放
		webSettings.setSupportZoom(true);
		// 縮放比例
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		webView.setWebViewClient(new WebViewClient() {
			// 當網頁開始產生item時顯示頁面準備訊息
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				handler.sendEmptyMessage(0);
			}

			// 連結都由自己的WebView來載入
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebViewClient(new RoadMapWebClient(this));
		/**
		 * 進度條要另外設定 WebChromeClient 不然不會出發 onProgressChanged事件
		 */
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Only the final value 100 hides the spinner; progress values below it change
				// nothing.
				if (progress == 100)
					handler.sendEmptyMessage(1);
				super.onProgressChanged(view, progress);

			}
		});
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscriberoadmap);
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// 取得路線標號
		Bundle bundle = getIntent().getExtras();
		// The value is appended to the URL as given; if "sno" is missing, getString gives null and
		// the URL ends in "sno=null".
		String sno = bundle.getString("sno");
		// 初始化繪圖相關
		initWebView();
		// 開始傳遞參數讀web service
		System.out.println("sno:" + sno);
		webView.loadUrl("https://traffic.example/TrafficInfo/viewmap/viewmap.jsp?sno=" + sno);
		// 設定handler
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// Messages are dropped while the activity is finishing, so show() is not called on
				// a dialog whose window is going away.
				if (!Thread.currentThread().isInterrupted()) {
					if (!SubscribeRoadMapActivity.this.isFinishing()) {
						switch (msg.what) {
						case 0:
							progressDialog.show();
							break;
						case 1:
							progressDialog.hide();
							break;
						}
					}
				}
				super.handleMessage(msg);
			}
		};
		RelativeLayout backRelativeLayout = buildBackLayout();
		((RelativeLayout) findViewById(R.id.relative_subscribemap)).addView(backRelativeLayout);
	}

	/**
	 * Replaces the client set just before it, so it shows the spinner when a page starts. The
	 * Context argument is not stored.
	 */
	public class RoadMapWebClient extends WebViewClient {
	    public RoadMapWebClient(Context con) {
	 
	    }

	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        super.onPageStarted(view, url, favicon);
	        // Each page start, including links followed inside the WebView, sends message 0 to
	        // show the spinner.
	        handler.sendEmptyMessage(0);
	    }
	}
	
	/**
	 * Back with history goes one page back in the WebView and consumes the key. Without history it
	 * dismisses the spinner before finishing, so the dialog window is not left attached.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			progressDialog.dismiss();
			this.finish();
			return true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up
		// to the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}

}
