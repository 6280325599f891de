/*
 * Shows the member registration page in a WebView and keeps every link inside it. A progress
 * spinner is shown and hidden through a Handler: message 0 shows it and message 1 hides it.
 * Nothing is returned to the caller, and back steps through WebView history before closing the
 * activity.
 */
package com.norvato.android.subscribe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norvato.android.traffic.plus.R;

@SuppressLint("HandlerLeak")
public class ChtMemReg extends Activity {
	Handler handler;
	ProgressDialog progressDialog;

	WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	public void setupWebView() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 設定風格為圓形進度條
		progressDialog.setMessage("\u8cc7\u6599\u4e0b\u8f09\u4e2d..."); // 設定進度條的訊息
		webView = (WebView) findViewById(R.id.WebView1);
		webView.getSettings().setJavaScriptEnabled(true);// 可用JS
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				// A resource load while the page loads sends 0 to show the spinner. Full progress
				// then dismisses it; a resource loaded after that shows nothing.
				if (view.getProgress() < 100)
					handler.sendEmptyMessage(0);
				super.onLoadResource(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loads every link in this WebView instead of handing it to another app; returning
				// true stops the default handling.
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Dismisses at full progress, dropping the shows still queued. Pages other than the
				// registration start page also send 1.
				if (progress == 100) {
					handler.removeMessages(0);
					progressDialog.dismiss();
					if ((webView.getUrl() != null)
							&& (webView.getUrl()
									.equals("https://members.example/register/select.jsp"))) {
					} else {
						handler.sendEmptyMessage(1); // 初始化完畢
					}
				}
				super.onProgressChanged(view, progress);
			}
		});
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shares the login screen's layout, which supplies the WebView1 view that setupWebView
		// looks up.
		setContentView(R.layout.chtmemlogin);

		// 開啟網頁內容
		setupWebView();
		webView.loadUrl("https://members.example/register/select.jsp");

		// 消彩虹圈Handler
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()
						&& !isFinishing()) {
					switch (msg.what) {
					case 0:
						progressDialog.show();
						break;
					case 1:
						progressDialog.hide();
						break;
					}
				}

				super.handleMessage(msg);
			}
		};
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean defaultReturn = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			// Only the first back event acts: it goes back one page if WebView history allows,
			// otherwise it closes the spinner and the activity. Repeats from a held key go to the
			// default handling.
			if (event.getRepeatCount() == 0) {
				if (webView.canGoBack()) {
					webView.goBack(); // goBack()表示返回WebView的上一页面
					defaultReturn = false;
				}

				else {
					progressDialog.dismiss();
					finish();
					defaultReturn = true;
				}
				event.startTracking();
			} else {
				defaultReturn = super.onKeyDown(keyCode, event);
			}
			break;

		default:
			defaultReturn = super.onKeyDown(keyCode, event);
			break;
		}

		return defaultReturn;

	} // end onKeyDown()
}
