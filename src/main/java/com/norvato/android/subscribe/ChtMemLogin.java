package com.norvato.android.subscribe;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norvato.android.traffic.plus.R;

public class ChtMemLogin extends Activity {
	Handler handler;
	String sn = null;
	String nickName = null;
	ProgressDialog progressDialog;
	/**
	 * Created with the activity on the main thread; the result is posted through it so setResult
	 * and finish run there after the WebView callback returns.
	 */
	final Handler mainHandler = new Handler();

	WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setupWebView() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 設定風格為圓形進度條
		progressDialog.setMessage("\u8cc7\u6599\u4e0b\u8f09\u4e2d..."); // 設定進度條的訊息
		webView = (WebView) findViewById(R.id.WebView1);

		// 防止被遠端存取
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

		webView.getSettings().setJavaScriptEnabled(true);// 可用JS
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.removeJavascriptInterface("accessibility");
			// 3.0以後新增的
			webView.removeJavascriptInterface("accessibilityTraversal");
			// 3.0以後新增的
			// 移除系统隐藏接口
			webView.removeJavascriptInterface("searchBoxJavaBridge_");
		}

		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// 设置缓存模式
		webView.getSettings().setCacheMode(
				WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setAppCacheEnabled(false);// 不允許使用cache來存取javascript、CSS等等...
		webView.clearHistory();
		webView.clearCache(true);
		webView.clearFormData();// 清除表單資料
		
		// 防止儲存密碼
		webView.getSettings().setSaveFormData(false);
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(
					final WebView view, final String url) {
				// Read before loadUrl, so it names the page that started this navigation rather
				// than the target.
				final String pageUrl = view.getUrl();
				view.loadUrl(url);
				Uri uri = Uri.parse(url);

				if ("js".equals(uri.getScheme())) {
					if ("webview".equals(uri.getAuthority())
							&& isMemberPage(pageUrl)) {
						sn = uri.getQueryParameter("sn");
						nickName = uri.getQueryParameter("nickname");
						// If either parameter is missing, no result is posted and the page stays
						// open.
						if ((sn != null) && (nickName != null)) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									Intent intent = new Intent();
									intent.putExtra("authorize", "success");
									intent.putExtra("nickName", nickName);
									intent.putExtra("sn", sn);
									setResult(3, intent);
									progressDialog.dismiss();
									finish();
								}
							});
						}
					}
				}
				// Every intercepted navigation, whether or not it is a login result, asks the
				// Handler to show the spinner.
				handler.sendEmptyMessage(0);
				// Returning true keeps WebView from handling the URL itself; the loadUrl call
				// above has already started the load.
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// At full load, the success page dismisses the spinner outright and every other
				// page hides it through message 1.
				if (progress == 100) {
					if ((webView.getUrl() != null)
							&& (webView.getUrl()
									.equals("https://traffic.example/app/member/Success.jsp"))) {
						progressDialog.dismiss();
					} else {
						handler.sendEmptyMessage(1); // 初始化完畢
					}
				}
				super.onProgressChanged(view, progress);
			}
		});
	}

	/**
	 * Accepts only an https URL whose host is exactly the member host; null, http or any other
	 * host gives false.
	 */
	private static boolean isMemberPage(String pageUrl) {
		if (pageUrl == null) {
			return false;
		}
		Uri page = Uri.parse(pageUrl);
		return "https".equals(page.getScheme())
				&& "traffic.example".equals(page.getHost());
	}

	@SuppressLint({ "HandlerLeak", "HandlerLeak" })
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chtmemlogin);

		// 開啟網頁內容
		setupWebView();
		webView.loadUrl("https://traffic.example/app/member/Login.jsp");

		// 消彩虹圈Handler
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Ignores messages once the activity is finishing, so the dialog is not shown on a
				// closing window.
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
	protected void onDestroy() {
		super.onDestroy();

		// Removing the clients stops later page callbacks from reaching this activity's handler
		// and dialog; the clear calls drop cached pages, history and form data.
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
		webView.getSettings().setJavaScriptEnabled(false);
		webView.clearCache(true);
		webView.clearHistory();
		webView.clearFormData();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean defaultReturn = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			// Only the first back event acts: it goes back one page if WebView history allows,
			// otherwise it closes the spinner and the activity. Held-down repeats go to the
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
