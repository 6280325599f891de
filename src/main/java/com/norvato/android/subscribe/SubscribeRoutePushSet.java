/*
 * Lists the user's subscribed routes and their push settings through a RoutePushAdapter built from
 * the "subscribeList" and "regID" extras. When a child screen returns an edited route for request
 * code 1, that entry in the adapter's items is swapped in place and the list is redrawn. Leaving
 * by the Back key or by the title button returns the adapter's current items to the caller as
 * extra "list" with result code 4, so edits made here reach the previous screen.
 */
package com.norvato.android.subscribe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.norvato.android.traffic.plus.R;

import app.torrotia.RoutePushAdapter;

import app.freeway.BitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>
 * Title: SubscribeRoutePushSet.java
 * </p>
 * <p>
 * Description: push setting list
 * </p>
 */
@SuppressLint("SetJavaScriptEnabled")
public class SubscribeRoutePushSet extends Activity {

	/**
	 * Created in onCreate. Its items list is what onActivityResult edits and what both exit paths
	 * return.
	 */
	RoutePushAdapter adapter;

	ArrayList<HashMap<String, String>> routes;

	RelativeLayout backgroundLayout = null;
	private BitmapDrawable backgroundDrawable = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code is accepted. A child that finishes without setResult, such as the cancel
		// button of SubscribeRoutePushSetTime, gives null data and leaves the list unchanged.
		if (requestCode == 1) {
			if (data != null) {
				@SuppressWarnings("unchecked")
				HashMap<String, String> info = (HashMap<String, String>) data.getSerializableExtra("info");
				int position = data.getIntExtra("position", 0);
				// Removing and then inserting at the same index keeps the list order; for position
				// 2, only the third entry is replaced. A missing "position" extra defaults to 0.
				adapter.items.remove(position);
				adapter.items.add(position, info);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Sends the same result as BackClickListener, so system Back and the on-screen button leave
	 * this screen the same way.
	 */
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("list", adapter.items);
		setResult(4, intent);
		finish();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscribepushset_main);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		RelativeLayout layout1 = (RelativeLayout) this.findViewById(R.id.subscribeRoutePushSet_layout1);
		double[] percentSize = { 1, 0.12 };
		double[] percentMargins = { 0.005, 0.001, 0.005, 0.001 };
		BitmapUtils.applyPercentLayout(layout1, metrics.widthPixels, metrics.heightPixels, percentSize, percentMargins);
		// 背景顯示
		this.backgroundLayout = (RelativeLayout) this.findViewById(R.id.subscribeRoutePushSet_layout2);
		this.backgroundLayout.setBackgroundResource(R.drawable.main_bg);
		// 尾端修改
		RelativeLayout layout3 = (RelativeLayout) this.findViewById(R.id.subscribeRoutePushSet_layout3);
		// Full screen width and wrapped height, pinned to the bottom of its parent.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(metrics.widthPixels, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layout3.setLayoutParams(layoutParams);
		// 返回修改
		Button button_subscrbiepushsetTitle = (Button) this.findViewById(R.id.button_subscrbiepushsetTitle);
		ViewGroup.LayoutParams buttonAdLayoutParams = button_subscrbiepushsetTitle.getLayoutParams();
		// Both sides scale with screen width, so the button keeps its shape: at 1080 pixels wide
		// it is 166 by 140 pixels.
		buttonAdLayoutParams.width = (int) (metrics.widthPixels * 0.154);
		buttonAdLayoutParams.height = (int) (metrics.widthPixels * 0.13);
		button_subscrbiepushsetTitle.setLayoutParams(buttonAdLayoutParams);
		button_subscrbiepushsetTitle.setOnClickListener(new SubscribeRoutePushSet.BackClickListener());
		Intent myintent = getIntent();
		Bundle bundle = myintent.getExtras();
		routes = (ArrayList<HashMap<String, String>>) bundle.getSerializable("subscribeList");
		String regID = bundle.getString("regID");
		adapter = new RoutePushAdapter(SubscribeRoutePushSet.this, routes, regID);
		// 加入list view
		ListView myList = (ListView) this.findViewById(R.id.listView_subscribepushset);
		myList.setAdapter(adapter);

	}

	/** 返回 */
	class BackClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("list", adapter.items);
			setResult(4, intent);
			SubscribeRoutePushSet.this.finish();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		if (this.backgroundLayout != null) {
			// Detaches the background drawable from the view so the drawable no longer calls back
			// into it after the activity is gone.
			this.backgroundLayout.getBackground().setCallback(null);
			if (this.backgroundDrawable != null) {
				if (!this.backgroundDrawable.getBitmap().isRecycled()) {
					this.backgroundDrawable.getBitmap().recycle();
				}
			}
		}
	}
}
