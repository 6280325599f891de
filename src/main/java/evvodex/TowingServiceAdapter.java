/*
 * Feeds a list of TowingService entries to an Android list view, one inflated row per service.
 * getView fills in the name and phone texts and shows car and truck icons sized from the screen
 * metrics passed in. It also wires a call button that opens a tel: URI built from the free-call
 * number.
 */
package evvodex;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.norvato.android.traffic.plus.R;

import java.util.List;

import traffic.web.ViewSizer;

public class TowingServiceAdapter extends BaseAdapter{
	private DisplayMetrics metrics = new DisplayMetrics();
	private List<TowingService> towingServices;
	private Context context;

	public TowingServiceAdapter(Context context,
			List<TowingService> towingServices,
			DisplayMetrics displayMetrics) {
		this.context = context;
		this.towingServices = towingServices;
		this.metrics = displayMetrics;
	}

	@Override
	public int getCount() {
		return towingServices.size();
	}

	@Override
	public Object getItem(int index) {
		return towingServices.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The position doubles as the id, so ids follow list order.
		return index;
	}

	@Override
	public View getView(int index, View view, ViewGroup viewGroup) {
		TowingService towingService = towingServices.get(index);
		// Recycled rows skip inflation. Every field below is set again, so a reused row carries
		// nothing over from its previous service.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.towingservice_row, null);
		}
		TextView name = (TextView) view.findViewById(R.id.towingServiceName);
		name.setText(towingService.getName());
		
		TextView tel = (TextView) view.findViewById(R.id.towingServiceTel);
		tel.setText(towingService.getTel());
		
		TextView telFree = (TextView) view.findViewById(R.id.towingServiceTelFree);
		telFree.setText(towingService.getTelFree());
		
		ImageView carImg = (ImageView) view.findViewById(R.id.towingServiceCarImg);
		if (towingService.isCar()) {
			carImg.setImageResource(R.drawable.carassistance);
		} else {
			// Resource 0 clears the image, leaving an empty slot for services without car support.
			carImg.setImageResource(0);
		}
		carImg.setScaleType(ScaleType.CENTER_INSIDE);
		// Both arguments are heightPixels / 20; a screen 1920 pixels high gives 96 for each.
		ViewSizer.setSize(carImg, metrics.heightPixels / 20,
				metrics.heightPixels / 20);

		ImageView truckImg = (ImageView) view
				.findViewById(R.id.towingServiceTruckImg);
		truckImg.setImageResource(R.drawable.truck);
		
		if (towingService.isTruck()) {
			truckImg.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE, unlike GONE, keeps the icon's space in the layout.
			truckImg.setVisibility(View.INVISIBLE);
		}
		truckImg.setScaleType(ScaleType.CENTER_INSIDE);
		// Uses widthPixels / 16 and heightPixels / 16; a 1080x1920 screen gives 67 and 120.
		ViewSizer.setSize(truckImg, metrics.widthPixels / 16,
				metrics.heightPixels / 16);

		ImageButton imageButton = (ImageButton) view
				.findViewById(R.id.towingServiceCallImg);
		imageButton.setImageResource(R.drawable.imagebutton_phonecall);
		imageButton.setScaleType(ScaleType.CENTER_INSIDE);
		ViewSizer.setSize(imageButton, metrics.heightPixels / 11,
				metrics.heightPixels / 11);
		

		// The listener reads the number back from this tag; a tag of '0800' becomes the URI
		// 'tel:0800'.
		imageButton.setTag(towingService.getTelFree());
		imageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String telFree = "tel:" + v.getTag();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(telFree));
				// ACTION_VIEW on a tel: URI opens the dialer with the number filled in; it does
				// not place the call.
				context.startActivity(intent);
			}
		});
		
		
		return view;
	}

}
