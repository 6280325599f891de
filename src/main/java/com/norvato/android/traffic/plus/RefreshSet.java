/*
 * Shows and saves the auto-refresh settings for one of two screens, picked by the "mode" string
 * extra: "freeway" or "subscribe". onCreate sizes the layout from the screen size, gives both
 * interval spinners the same intervalOptions list, then calls applyModeState to load saved values
 * from PrefStore and grey out the controls that belong to the other mode. The checkbox listeners
 * then turn the matching spinner on or off as the user ticks boxes. Save writes only the current
 * mode's values back to PrefStore, sets the static refreshRequested flag and returns result code
 * 1. Cancel and the title button close the screen without saving.
 */
package com.norvato.android.traffic.plus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.freeway.BitmapUtils;
import traffic.web.PrefStore;

@SuppressLint("SetJavaScriptEnabled")
public class RefreshSet extends Activity 
{
	/**
	 * Kept so onDestroy can detach its background drawable before the bitmap is recycled.
	 */
	RelativeLayout mainLayout = null;
	/**
	 * Wraps the decoded background bitmap; onDestroy recycles its bitmap unless that bitmap is
	 * already recycled.
	 */
	private BitmapDrawable backgroundDrawable = null;
	private ArrayAdapter<String> spinnerAdapter;
	private Spinner freewayIntervalSpinner;
	private Spinner subscribeSpinner;
	/**
	 * Public and static so other classes can read it; this class only ever sets it to true, from
	 * the save button.
	 */
	public static boolean refreshRequested = false;
	/**
	 * "freeway" or "subscribe". It decides which group of controls stays live and which group of
	 * settings save writes.
	 */
	private String mode;

	private CheckBox freewayCheckBox;
	private CheckBox subscribeCheckBox;
	private CheckBox autoFollowCheckBox;
	private TextView freewayText;
	private TextView subscribeText;
	
	/**
	 * Called from onCreate before any checkbox listener is attached, so these setChecked calls
	 * fire no listener; that is why the greying for unchecked boxes is repeated here by hand. A
	 * mode other than the two known values leaves every control enabled.
	 */
	private void applyModeState()
	{
		// check init states
		freewayCheckBox.setChecked(PrefStore.isFreewayRefresh());
		// The stored cycles are spinner positions, that is, indexes into intervalOptions, so they
		// must lie in 0 to 3.
		freewayIntervalSpinner.setSelection(PrefStore.getFreewayCycle());
		subscribeSpinner.setSelection(PrefStore.getSubscribeCycle());
		subscribeCheckBox.setChecked(PrefStore.isSubscribeRefresh());
		autoFollowCheckBox.setChecked(PrefStore.isSubscribeAutofollow());
		// by mode
		if(mode.equals("subscribe")) {
			// subscribe
			if(!subscribeCheckBox.isChecked())
			{
				subscribeSpinner.setClickable(false);
				subscribeText.setTextColor(Color.GRAY);
			}
			// In subscribe mode the whole freeway group is locked whatever its checkbox says, so
			// only subscribe settings can be edited.
			freewayCheckBox.setClickable(false);
			freewayCheckBox.setTextColor(Color.GRAY);
			freewayIntervalSpinner.setClickable(false);
			freewayText.setTextColor(Color.GRAY);
		}else
		if(mode.equals("freeway")) {
			// freeway
			if(!freewayCheckBox.isChecked()) {
				freewayIntervalSpinner.setClickable(false);
				freewayText.setTextColor(Color.GRAY);
			}
			subscribeSpinner.setClickable(false);
			subscribeCheckBox.setClickable(false);
			subscribeCheckBox.setTextColor(Color.GRAY);
			autoFollowCheckBox.setClickable(false);
			autoFollowCheckBox.setTextColor(Color.GRAY);
			subscribeText.setTextColor(Color.GRAY);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.refreshset);
		DisplayMetrics screenMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(screenMetrics);
		
		
		// init title layout
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.relativelayout_setup1);
		// The title bar takes the full width and 12% of the height: on a 1080x1920 screen, 1080
		// wide and about 230 tall.
		double[] takePercents = { 1.0, 0.12 };
		double[] margins = { 0.005, 0.001, 0.005, 0.001 };	// left, top, right, bottom
		BitmapUtils.applyPercentLayout(layout, screenMetrics.widthPixels, screenMetrics.heightPixels, takePercents, margins);
		
		// init mainlayout
		mainLayout = (RelativeLayout)findViewById(R.id.relativelayout_setup6);
		// The background is decoded at full width and 90% of the height, for example 1080x1728.
		Bitmap bitMap = BitmapUtils.decodeSampledBitmap(getResources(), 
				R.drawable.main_bg, screenMetrics.widthPixels, (int)(screenMetrics.heightPixels*0.9));
		this.backgroundDrawable = new BitmapDrawable(bitMap);
		mainLayout.setBackgroundDrawable(backgroundDrawable);
		
		// Create bottom layout
		RelativeLayout.LayoutParams rl_para;
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativelayout_setup5);  
		rl_para = new RelativeLayout.LayoutParams(screenMetrics.widthPixels, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rl_para.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		relativeLayout.setLayoutParams(rl_para); 

		//Adjust size and position
		Button mInformationButton = (Button) findViewById(R.id.button_setMainTitle);
		android.view.ViewGroup.LayoutParams params = mInformationButton.getLayoutParams();
		// Both sides are derived from the screen width and truncated by the int cast: 1080 wide
		// gives 183x140.
		params.width = (int)(screenMetrics.widthPixels*0.17);
		params.height = (int)(screenMetrics.widthPixels*0.13);
		mInformationButton.setLayoutParams(params);
		mInformationButton.setOnClickListener( new TitleClickListener());
		
		// PrefStore must be initialised here, before applyModeState reads from it further down.
		PrefStore.init(this);
		// The launching intent must carry a "mode" string; if it is missing, mode is null and the
		// equals calls in applyModeState throw.
		mode = getIntent().getExtras().getString("mode");
		
		freewayIntervalSpinner = (Spinner) findViewById(R.id.spinner1);  
		// Each spinner gets its own adapter over the shared intervalOptions array; the field ends
		// up holding the subscribe spinner's adapter.
		spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, intervalOptions);  
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
		freewayIntervalSpinner.setAdapter(spinnerAdapter);
		
		subscribeSpinner = (Spinner) findViewById(R.id.spinnerSubscribe);  
		spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, intervalOptions);  
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
		subscribeSpinner.setAdapter(spinnerAdapter);
		
		freewayCheckBox = (CheckBox) findViewById(R.id.checkBox1);
		subscribeCheckBox = (CheckBox) findViewById(R.id.checkBoxSbuscribe);
		autoFollowCheckBox = (CheckBox) findViewById(R.id.checkBoxAutoFollow);
		
		freewayText = (TextView) findViewById(R.id.refreshText);
		subscribeText = (TextView) findViewById(R.id.refreshSubscribeText);
		
		applyModeState();
		
		// event
		freewayCheckBox.setOnCheckedChangeListener(new FreewayCheckListener());
		subscribeCheckBox.setOnCheckedChangeListener(new SubscribeCheckListener());
		SaveClickListener saveListener = new SaveClickListener();
		CancelClickListener cancelListener = new CancelClickListener();
		Button saveButton = (Button) findViewById(R.id.refreshbutton1); 
		saveButton.setOnClickListener(saveListener);
		Button cancelButton = (Button) findViewById(R.id.refreshbutton2); 
		cancelButton.setOnClickListener(cancelListener);

		// Add title
		BitmapDrawable textviewbackground = (BitmapDrawable)getResources().getDrawable(R.drawable.roadbar);
		Bitmap textviewbitmap = textviewbackground.getBitmap();
		Resources textviewres = getResources(); 
		// The bar image is stretched to the full width and 1/25 of the height: 1920 tall gives 76
		// pixels.
		textviewbitmap = Bitmap.createScaledBitmap(textviewbitmap, screenMetrics.widthPixels, screenMetrics.heightPixels / 25, true);
		textviewbackground = new BitmapDrawable(textviewres, textviewbitmap);
		textviewbackground.setBounds(0, 0, textviewbackground.getIntrinsicWidth(), textviewbackground.getIntrinsicHeight());
							
		TextView bar0 = (TextView) findViewById(R.id.refreshFreewayTitle);
		// Both section titles share this one scaled drawable instance.
		bar0.setBackgroundDrawable(textviewbackground);
		bar0 = (TextView) findViewById(R.id.refreshSubscribeTitle);
		bar0.setBackgroundDrawable(textviewbackground);
	}	
	
	private class FreewayCheckListener implements OnCheckedChangeListener 
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			// Unchecking locks the spinner and greys its label; checking unlocks it and turns the
			// label black.
			if(!isChecked)
			{
				freewayIntervalSpinner.setClickable(false);
				freewayText.setTextColor(Color.GRAY);
			}
			else
			{
				freewayIntervalSpinner.setClickable(true);
				freewayText.setTextColor(Color.BLACK);
			}
		}
	}
	
	private class SubscribeCheckListener implements OnCheckedChangeListener 
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			if(!isChecked)
			{
				subscribeSpinner.setClickable(false);
				subscribeText.setTextColor(Color.GRAY);
			}
			else
			{
				subscribeSpinner.setClickable(true);
				subscribeText.setTextColor(Color.BLACK);
			}
		}
	}
	
	private class SaveClickListener implements OnClickListener 
	{
		
		public void onClick(View v) 
		{
		    	refreshRequested = true;
			Intent intent = new Intent();
			// store the chosen settings
			if(mode.equals("freeway")) {
				PrefStore.setFreewayRefresh(freewayCheckBox.isChecked());
				PrefStore.setFreewayCycle(freewayIntervalSpinner.getSelectedItemPosition());
			}else {
				PrefStore.setSubscribeRefresh(subscribeCheckBox.isChecked());
				PrefStore.setSubscribeCycle(subscribeSpinner.getSelectedItemPosition());
				PrefStore.setSubscribeAutofollow(autoFollowCheckBox.isChecked());
			}
			
			// The caller gets result code 1 and an empty intent. Cancel and the title button call
			// finish without setResult, so the caller sees the default canceled result.
			setResult(1, intent);
			finish();									
		}
	}
	
	private class CancelClickListener implements OnClickListener 
	{
		public void onClick(View v) 
		{
			finish();									
		}
	}
	
	class TitleClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			finish();
		}
	}
	
    @Override
    protected void onDestroy() 
    {
    	super.onDestroy();
    	// The drawable is detached from the view before its bitmap is recycled.
    	this.mainLayout.getBackground().setCallback(null);
    	 	if(this.backgroundDrawable!=null && (!this.backgroundDrawable.getBitmap().isRecycled())){
        	this.backgroundDrawable.getBitmap().recycle();
    	}
    }	
    
	/**
	 * Interval selection options for road 
	 */
	private static final String[] intervalOptions = new String[]
	{
		"5分鐘",
		"10分鐘",
		"20分鐘",
		"30分鐘"
	};
}
