/*
 * Shows the towing services for one freeway section chosen on the previous screen. onCreate reads
 * "section", "position" and "sectionTowingInfo" from the intent extras. The section name becomes
 * the header text, the position selects the icon from freewayImages, and the list feeds a
 * TowingServiceAdapter bound to the ListView. View sizes follow the same screen proportions as the
 * road assistance page.
 */
package com.norvato.android.roadassistance;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import evvodex.TowingService;
import evvodex.TowingServiceAdapter;

import com.norvato.android.traffic.plus.R;

import traffic.web.ViewSizer;

import app.freeway.BitmapUtils;

import java.util.List;

//拖吊服務頁面
@SuppressLint("SetJavaScriptEnabled")
public class TowingServiceActivity extends Activity {

	DisplayMetrics displayMetrics;
	/**
	 * Must match the sender's page order, because the "position" extra indexes it directly; a
	 * position outside 0 to 9 throws ArrayIndexOutOfBoundsException.
	 */
	Integer[] freewayImages = {
		R.drawable.freeway_1,
		R.drawable.freeway_2,
		R.drawable.freeway_3,
		R.drawable.freeway_4,
		R.drawable.freeway_5,
		R.drawable.freeway_6,
		R.drawable.freeway_8,
		R.drawable.freeway_10,
		R.drawable.freeway_3_2,
		R.drawable.freeway_1_2
	};

	class TowingCloseListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			TowingServiceActivity.this.finish();
		} // end onClick
	} // End TowingCloseListener

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.towingservice_main);
		
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		// set the layout poistion, width and height of the title
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.towingservice_layout1);		
		// The header takes the full width and 12% of the screen height, as on the road assistance
		// page.
		double[] sizePercents = {1.0, 0.12};
		double[] marginPercents = {0.005, 0.001, 0.005, 0.001};
		BitmapUtils.applyPercentLayout(layout, displayMetrics.widthPixels, displayMetrics.heightPixels, sizePercents, marginPercents);
		
		// set the background layout
		layout = (RelativeLayout) findViewById(R.id.towingservice_layout3);		
		layout.setBackgroundColor(Color.parseColor("#DCDCDC"));
		
		// set the layout poistion, width and height of the menu
		layout = (RelativeLayout) findViewById(R.id.towingservice_layout4);
		RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(displayMetrics.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
		relLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layout.setLayoutParams(relLayoutParams);

		// 設定左上角回首頁的功能紐
		Button button_closeTowingService = (Button) findViewById(R.id.button_towingserviceTitle);
		ViewGroup.LayoutParams params = button_closeTowingService.getLayoutParams();
        // On a 1080-pixel-wide screen this gives a 166 by 140 pixel close button, both sides taken
        // from the width.
        params.width = (int)(displayMetrics.widthPixels * 0.154);
        params.height = (int)(displayMetrics.widthPixels * 0.130);
        button_closeTowingService.setLayoutParams(params);
        button_closeTowingService.setOnClickListener(new TowingCloseListener());

        // set the road name
		Bundle bundle = getIntent().getExtras();
        TextView textView_roadName = (TextView) findViewById(R.id.towingservice_text1);
        textView_roadName.setText(bundle.getString("section"));

		// set the size for the background of the road name
		RelativeLayout relLayoutTowingService = (RelativeLayout) findViewById(R.id.towingservice_layout2);
		// The minimum height and the scaled bitmap height are both one fifteenth of the screen
		// height, e.g. 1920 / 15 = 128 pixels, so the bar image fills the strip.
		relLayoutTowingService.setMinimumHeight(displayMetrics.heightPixels / 15);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.roadbar);
		bitmap = Bitmap.createScaledBitmap(bitmap, displayMetrics.widthPixels, displayMetrics.heightPixels / 15, true);
		Drawable drawable = new BitmapDrawable(getResources(), bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		// setBackground exists only from API 16, so older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			relLayoutTowingService.setBackgroundDrawable(drawable);
		} else {
			relLayoutTowingService.setBackground(drawable);
		}

		// Setting the scroll icon's scale type and size
        ImageView img = (ImageView) findViewById(R.id.towingservice_image1);
        img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// On a 1080x1920 screen this is 196 by 197 pixels (1080 / 5.5 = 196.4 and 1920 / 9.7 =
		// 197.9, truncated).
		ViewSizer.setSize(img, (int) (displayMetrics.widthPixels / 5.5), (int) (displayMetrics.heightPixels / 9.7));

		// Setting the section image, its scale type and size
		img = (ImageView) findViewById(R.id.towingservice_image2);
        img.setImageResource(freewayImages[bundle.getInt("position")]);
        img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		ViewSizer.setSize(img, (int) (displayMetrics.widthPixels / 5.5), (int) (displayMetrics.heightPixels / 9.7));

		// Unchecked cast of the serialized list; it is null when the sender had no towing entry
		// for the section.
		TowingServiceAdapter towingServiceAdapter = new TowingServiceAdapter(TowingServiceActivity.this, (List<TowingService>) bundle.getSerializable("sectionTowingInfo"), displayMetrics);
        ListView towingServiceList = (ListView) this.findViewById(R.id.listView_towingService);
        towingServiceList.setAdapter(towingServiceAdapter);
	}

}
