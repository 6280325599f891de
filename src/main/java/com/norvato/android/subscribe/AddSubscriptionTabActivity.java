/*
 * Hosts a two-tab screen for adding a subscription: a route-record tab and a freeway
 * quick-subscribe tab, each backed by a fragment class inside a FragmentTabHost. onCreate builds
 * both tab indicators and sizes the tabs, the background and the confirm button from the screen's
 * pixel size. It also swaps tab backgrounds and title colours whenever the selected tab changes.
 * The confirm button and the back key both end the activity with result code 2 and the static
 * isAddNewRoute flag as an extra. onDestroy recycles the background bitmap that onCreate decoded.
 */
package com.norvato.android.subscribe;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTabHost;

import com.norvato.android.traffic.plus.R;

import app.freeway.BitmapUtils;
import app.torrotia.AddSubscriptionFragment;
import app.torrotia.FreewaySubscribeFragment;

public class AddSubscriptionTabActivity extends FragmentActivity {

	private FragmentTabHost tabHost;
	/**
	 * Static so the value survives until the result intent is built. It is reset on every fresh
	 * create so a value from an earlier opening does not carry over; a recreation keeps it.
	 */
	public static boolean isAddNewRoute = false;
	/**
	 * Filled once in onCreate; screenWidth and screenHeight copy its pixel sizes for the layout
	 * math below.
	 */
	DisplayMetrics displayMetrics;
	int screenWidth, screenHeight;
	RelativeLayout backgroundLayout = null;
	/**
	 * Kept as a field so onDestroy can reach and recycle the bitmap decoded in onCreate.
	 */
	private BitmapDrawable backgroundDrawable = null;

	/**
	 * Gives the same result as onBackPressed: code 2 with the current isAddNewRoute value under
	 * the "isAddNewRoute" key, so the caller gets the flag whichever way the screen is left.
	 */
	class ConfirmClickListener implements View.OnClickListener { // 按下確定鍵的動作
		public void onClick(View v) {
			Intent intent = new Intent();
			// 新增訂閱是否完成
			intent.putExtra("isAddNewRoute", isAddNewRoute);
			setResult(2, intent);
			finish();
		}
	}

	/**
	 * Replaces the default back handling, so the caller receives result code 2 and the flag
	 * instead of a cancelled result.
	 */
	public void onBackPressed() {
		Intent intent = new Intent();
		// 新增訂閱是否完成
		intent.putExtra("isAddNewRoute", isAddNewRoute);
		setResult(2, intent);
		finish();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a fresh start clears the flag; with a saved state it keeps the value it already
		// held.
		if (savedInstanceState == null)
			isAddNewRoute = false;
		setContentView(R.layout.addsubscribetab);
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// 抓手機螢幕大小
		screenHeight = displayMetrics.heightPixels;
		screenWidth = displayMetrics.widthPixels;

		tabHost = (FragmentTabHost) findViewById(R.id.tabhost);
		// The tab host must be set up with the fragment manager and the content container before
		// any addTab call.
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// add到tab上，tab上的tip
		View roadRecordView = inflater.inflate(R.layout.tabhost_indicator,
				null);
		final TextView title1 = (TextView) roadRecordView
				.findViewById(R.id.tab_indicator_title);
		title1.setText("路徑記錄");
		title1.setTextSize(18);
		title1.setTextColor(Color.WHITE);
		// Added first, so it is child 0 of the tab widget; the change listener compares against
		// its "gps" tag. Its title starts white because it is the tab shown first.
		tabHost.addTab(tabHost.newTabSpec("gps").setIndicator(roadRecordView),
				AddSubscriptionFragment.class, null);

		// -----------------------------------
		// freeway subscribe tab
		View freeWaySubscribeView = inflater.inflate(
				R.layout.tabhost_indicator, null);
		final TextView title2 = (TextView) freeWaySubscribeView
				.findViewById(R.id.tab_indicator_title);
		title2.setText("國快道快速訂閱");
		title2.setTextSize(18);
		title2.setTextColor(Color.GRAY);

		// freeWaySubscribeView
		tabHost.addTab(
				tabHost.newTabSpec("freeway").setIndicator(
						freeWaySubscribeView),
				FreewaySubscribeFragment.class, null);

		// The selected tab gets freewaytab2 and the other gets freewaytab1, the same pair the
		// listener swaps later.
		tabHost.getTabWidget().getChildAt(0)
				.setBackgroundResource(R.drawable.freewaytab2);
		tabHost.getTabWidget().getChildAt(1)
				.setBackgroundResource(R.drawable.freewaytab1);
		// Integer division: a 1920-pixel-high screen gives each tab 147 pixels.
		tabHost.getTabWidget().getChildAt(0).getLayoutParams().height = displayMetrics.heightPixels / 13;
		tabHost.getTabWidget().getChildAt(1).getLayoutParams().height = displayMetrics.heightPixels / 13;
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				// Any tag other than "gps" is treated as the freeway tab, since only two tabs are
				// added.
				if (tabId.equals("gps")) {
					tabHost.getTabWidget().getChildAt(0)
							.setBackgroundResource(R.drawable.freewaytab2);
					tabHost.getTabWidget().getChildAt(1)
							.setBackgroundResource(R.drawable.freewaytab1);

					title1.setTextColor(Color.WHITE);
					title2.setTextColor(Color.GRAY);
				} else {
					tabHost.getTabWidget().getChildAt(1)
							.setBackgroundResource(R.drawable.freewaytab2);
					tabHost.getTabWidget().getChildAt(0)
							.setBackgroundResource(R.drawable.freewaytab1);

					title1.setTextColor(Color.GRAY);
					title2.setTextColor(Color.WHITE);
				}
			}
		});

		RelativeLayout topSubLayout = (RelativeLayout) findViewById(R.id.relativelayoutAdd1);
		BitmapUtils
				.applyPercentLayout(
						topSubLayout,
						screenWidth,
						screenHeight,
						new double[] { 1, 0.12 },
						new double[] { 0.005, 0.001, 0.005, 0.001 });

		backgroundLayout = (RelativeLayout) findViewById(R.id.relativelayoutAdd2);
		// Decoded to fit the screen width and 90% of its height, e.g. 1080 by 1728 on a 1080x1920
		// screen, so the bitmap stays near display size.
		Bitmap backgroundBitmap = BitmapUtils.decodeSampledBitmap(
				getResources(), R.drawable.main_bg,
				displayMetrics.widthPixels,
				(int) (0.9 * displayMetrics.heightPixels));
		backgroundDrawable = new BitmapDrawable(backgroundBitmap);
		backgroundLayout.setBackgroundDrawable(backgroundDrawable);

		// 畫面底下的按鈕
		RelativeLayout bottomRelativeLayout = (RelativeLayout) findViewById(R.id.relativelayoutAdd3);
		// Full screen width and its own height, pinned to the parent's bottom edge, so the button
		// bar sits at the foot of the screen.
		RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(
				displayMetrics.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
		bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomRelativeLayout.setLayoutParams(bottomParams);

		Button confirmButton = (Button) findViewById(R.id.button_addSubscribeTitle); // 確定按鈕設定View：addsubscribetab.xml
		ViewGroup.LayoutParams confirmButtonParams = confirmButton
				.getLayoutParams();
		// Both sides scale from the width, so the button keeps its proportions: a 1080-pixel-wide
		// screen gives 166 by 140 pixels after truncation.
		confirmButtonParams.width = (int) (screenWidth * 0.154);
		confirmButtonParams.height = (int) (screenWidth * 0.13);
		confirmButton.setLayoutParams(confirmButtonParams);
		confirmButton
				.setOnClickListener(new AddSubscriptionTabActivity.ConfirmClickListener());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (backgroundLayout != null){
			// Detaches the drawable from the layout before its bitmap is recycled.
			backgroundLayout.getBackground().setCallback(null);
			if(backgroundDrawable != null){
				// Recycles only a bitmap that is still live, so a second pass does nothing.
				if (!backgroundDrawable.getBitmap().isRecycled()) {
					backgroundDrawable.getBitmap().recycle();
				}
			}
		}
	}
}
