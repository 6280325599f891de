/*
 * Builds an about screen. onCreate fills text views with the device id, the app name and version,
 * and the agreement state read from PrefStore, then sizes the header, footer, back button,
 * section-title backgrounds and three images from the screen's pixel size. The privacy button
 * opens a dialog whose two buttons write the agreement flag back through PrefStore and rewrite the
 * same privacyText view that onCreate filled, so the shown state follows the stored one without a
 * reload. onDestroy detaches the main layout's background and requests garbage collection.
 */
package com.norvato.android.traffic.plus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.freeway.BitmapUtils;

import traffic.web.PrefStore;
import traffic.web.ViewSizer;

@SuppressLint("SetJavaScriptEnabled")
public class AboutActivity extends Activity {
	
	/**
	 * Display size in pixels, read once in onCreate and used for the proportional sizing below.
	 */
	int screenHeight;
	int screenWidth;
	/**
	 * Shared between onCreate, which sets the initial agreement text, and the dialog buttons,
	 * which rewrite it later.
	 */
	TextView privacyText;
	RelativeLayout mainLayout = null;
	private BitmapDrawable backgroundDrawable = null;
	
	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        // Initialised before the agreement read below and before the dialog buttons write through
        // PrefStore.
        PrefStore.init(this);
		//set device id
        TextView textAvout = (TextView) findViewById(R.id.textAboutNumber);
        // The static deviceId from TrafficMainActivity is read once at creation, so later changes
        // to that field are not shown here.
        textAvout.setText("\u7522\u54c1\u5e8f\u865f:" + TrafficMainActivity.deviceId);
		// make links clickable
		TextView textEmail = (TextView)findViewById(R.id.textAbout6);
		// Without a movement method, links in this view's text render but do not respond to taps.
		textEmail.setMovementMethod(LinkMovementMethod.getInstance());
        
		//set description of app
		TextView textAbout1 = (TextView) findViewById(R.id.textAbout1);
		textAbout1.setText(getResources().getText(R.string.appName).toString() + " V" + getResources().getText(R.string.version).toString());
		
		
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        
        //relative layout
		RelativeLayout layout = (RelativeLayout)this.findViewById(R.id.relativelayoutAbout);
        // Passes full width and 12% of height, plus small padding fractions, to BitmapUtils along
        // with the screen size read above.
        double[] layoutpercent = {1, 0.12};
        double[] layoutPadding = {0.005, 0.001, 0.005, 0.001};
        BitmapUtils.applyPercentLayout(layout, screenWidth, screenHeight, layoutpercent, layoutPadding);
		
		mainLayout = (RelativeLayout) findViewById(R.id.relativelayoutAbout2);
		mainLayout.setBackgroundResource(R.drawable.main_bg);
		
		RelativeLayout footer = (RelativeLayout) findViewById(R.id.relativelayoutAbout3);
		// The footer spans the full screen width at its own content height, pinned to the parent's
		// bottom edge.
		RelativeLayout.LayoutParams footerlayoutParams = new RelativeLayout.LayoutParams(dm.widthPixels, RelativeLayout.LayoutParams.WRAP_CONTENT);
		footerlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		footer.setLayoutParams(footerlayoutParams);
		
		
		Button buttonback = (Button) findViewById(R.id.button_aboutTitle);
		ViewGroup.LayoutParams p = buttonback.getLayoutParams();
		// The button is sized from screen width on both sides; on a 1080-pixel-wide screen this
		// gives (int)166.32 = 166 by (int)140.4 = 140.
		p.width = (int)(screenWidth * 0.154) ;
		p.height = (int)(screenWidth * 0.13);
		buttonback.setLayoutParams(p);
		buttonback.setOnClickListener(new BackClickListener());
		
		// show user agreement
		String msg = PrefStore.isPrivacyAgreement() ? "\u60a8\u5df2\u540c\u610f\u670d\u52d9\u689d\u6b3e" : "\u60a8\u4e0d\u540c\u610f\u670d\u52d9\u689d\u6b3e";
		privacyText = (TextView) findViewById(R.id.textAboutPrivacy);
		privacyText.setText(msg);
        Button privacy = (Button) findViewById(R.id.button_aboutPrivacy);
        privacy.setOnClickListener(new PrivacyClickListener());

		Bitmap bmpBackground = BitmapFactory.decodeResource(this.getResources(), R.drawable.roadbar);
		// Scaled to full width and one twenty-fifth of screen height with integer division, e.g.
		// 1920 / 25 = 76 pixels.
		BitmapDrawable drawable= new BitmapDrawable(this.getResources(),Bitmap.createScaledBitmap( bmpBackground, dm.widthPixels, dm.heightPixels/25, true ));
		// Bounds match the scaled bitmap's intrinsic size, and this one drawable instance becomes
		// the background of all five title views below.
		drawable.setBounds(0, 0 , drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

		int sdkVersion = Build.VERSION.SDK_INT;
		
		TextView text3 = (TextView) findViewById(R.id.textAvout3);
		// setBackground exists only from API 16 (Jelly Bean); older versions need the deprecated
		// setBackgroundDrawable, and the same check repeats for each view.
		if( sdkVersion < Build.VERSION_CODES.JELLY_BEAN )
			text3.setBackgroundDrawable(drawable);
		else
			text3.setBackground(drawable);
		
		TextView textPic = (TextView) findViewById(R.id.textViewPicAbout);
		if( sdkVersion < Build.VERSION_CODES.JELLY_BEAN )
			textPic.setBackgroundDrawable(drawable);
		else
			textPic.setBackground(drawable);
		
		TextView textSource = (TextView) findViewById(R.id.sourceTitle);
		if( sdkVersion < Build.VERSION_CODES.JELLY_BEAN )
			textSource.setBackgroundDrawable(drawable);
		else
			textSource.setBackground(drawable);
		
		TextView textPrivacy = (TextView) findViewById(R.id.privacyTitle);
		if( sdkVersion < Build.VERSION_CODES.JELLY_BEAN )
			textPrivacy.setBackgroundDrawable(drawable);
		else
			textPrivacy.setBackground(drawable);

		TextView email = (TextView) findViewById(R.id.textViewEmail);
		if( sdkVersion < Build.VERSION_CODES.JELLY_BEAN )
			email.setBackgroundDrawable(drawable);
		else
			email.setBackground(drawable);

		// size the images
		
		ImageView viewRoad = (ImageView) findViewById(R.id.imageViewAboutRoad);
		viewRoad.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// Each image gets half and a sixth of screen width, e.g. 540 and 180 on a 1080-pixel
		// screen, and CENTER_INSIDE keeps its aspect ratio within that box.
		ViewSizer.setSize(viewRoad, dm.widthPixels/2, dm.widthPixels/6);
			
		ImageView viewFreeway = (ImageView) findViewById(R.id.imageViewAboutFreeway);
		viewFreeway.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		ViewSizer.setSize(viewFreeway, dm.widthPixels/2, dm.widthPixels/6);
		
		ImageView viewHighWay = (ImageView) findViewById(R.id.imageViewAboutHighWay);
		viewHighWay.setScaleType(ImageView.ScaleType.CENTER_INSIDE); 
		ViewSizer.setSize(viewHighWay, dm.widthPixels/2, dm.widthPixels/6);
	}
	
	/**
	 * Ends this activity when the back button is tapped.
	 */
	class BackClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			AboutActivity.this.finish();
		}
	};
	
	/**
	 * Builds a new dialog on each tap, with an inflated layout holding a clickable link. The
	 * positive button stores true and the negative one stores false, and each also updates
	 * privacyText so the screen matches the stored flag.
	 */
	class PrivacyClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			AlertDialog.Builder adb = new AlertDialog.Builder(AboutActivity.this);
			adb.setTitle("\u670d\u52d9\u689d\u6b3e");
			// Inflated with no parent, so the dialog supplies the container for this view.
			View privacy = getLayoutInflater().inflate(R.layout.about_privacy, null);
			TextView link =(TextView)privacy.findViewById(R.id.hyperlink);
			link.setMovementMethod(LinkMovementMethod.getInstance());//set hyperlink

			adb.setView(privacy);
			adb.setPositiveButton("\u6211\u540c\u610f",new DialogInterface.OnClickListener() {
		    	  @Override
		    	  public void onClick(DialogInterface dialog, int whichButton) {
					   PrefStore.setPrivacyAgreement(true);
					   privacyText.setText("\u60a8\u5df2\u540c\u610f\u670d\u52d9\u689d\u6b3e");
		    	  }
		        }
		      );
			adb.setNegativeButton("\u4e0d\u540c\u610f",new DialogInterface.OnClickListener() {
				  @Override
				  public void onClick(DialogInterface dialog, int whichButton) {
					   PrefStore.setPrivacyAgreement(false);
					   privacyText.setText("\u60a8\u4e0d\u540c\u610f\u670d\u52d9\u689d\u6b3e");
					  }
					}
		      );
			adb.show();
		}
	};
	
	@Override
	protected void onDestroy() { 
		super.onDestroy();
        
        // Clearing the callback keeps the background drawable from holding a reference to the
        // layout after the activity ends.
        mainLayout.getBackground().setCallback(null);

        if ( backgroundDrawable != null &&  !backgroundDrawable.getBitmap().isRecycled() )
        {
        	backgroundDrawable.getBitmap().recycle();
        }
        // Only a request; the runtime may collect later or not at all.
        System.gc();
    }
	
	
}
