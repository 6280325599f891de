package app.freeway;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.norvato.android.googleanalytics.AnalyticsApplication;
import com.norvato.android.traffic.plus.FreewayTabActivity;
import com.norvato.android.traffic.plus.R;
import com.google.android.gms.analytics.d_2;
import com.google.android.gms.analytics.j_2;

/**
 * Grid of freeway and highway icons; a tap hands the tracker a route label and asks the host
 * activity to load that route. The host must be a FreewayTabActivity or the cast in the click
 * listener throws.
 */
public class FreewayIconFragment extends Fragment {

    /**
     * Set in onCreateView, which also attaches the click listener, so it is set before any tap
     * uses it.
     */
    private j_2 tracker = null;
    GridView gridView = null;
    /**
     * Passed unchanged with every tap below.
     */
    private String category = "國快道路況";
    //To release Memory
    private BitmapDrawable backgroundDrawable = null;


    /**
     * Order is the contract: a tap's position indexes this array and picks the switch case in
     * ItemClickListener, whose label names the icon at that index. Reordering or inserting an icon
     * means updating the switch to match.
     */
    private Integer[] iconIds = {
            R.drawable.freeway_1,
            R.drawable.freeway_2,
            R.drawable.freeway_3,
            R.drawable.freeway_4,
            R.drawable.freeway_5,
            R.drawable.freeway_6,
            R.drawable.freeway_8,
            R.drawable.freeway_10,
            R.drawable.freeway_3_2,
            R.drawable.freeway_1_2,
            R.drawable.highway_62_s,
            R.drawable.highway_64_s,
            R.drawable.highway_66_s,
            R.drawable.highway_68_s,
            R.drawable.highway_72_s,
            R.drawable.highway_74_s,
            R.drawable.highway_76_s,
            R.drawable.highway_78_s,
            R.drawable.highway_82_s,
            R.drawable.highway_84_s,
            R.drawable.highway_86_s,
            R.drawable.highway_88_s
    };

    /**
     * The application must be an AnalyticsApplication, or the cast on the first line throws
     * ClassCastException.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup rootContainer, Bundle savedInstanceState) {
        // Get the application's tracker
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        tracker = application.getTracker();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.freewayiconfragment, rootContainer, false);
        //取得螢幕解析度，用來等一下設定GridView每個Item圖片的寬高
        DisplayMetrics dm = new DisplayMetrics();
        // Each icon is widthPixels / 4.5 square across 4 columns; on a 1080 px screen that is 240
        // px, 960 px per row, leaving 120 px for spacing.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        //取得Layout檔中的GridView元件

        gridView = (GridView) rootView.findViewById(R.id.GridView01);

        //設定顯示GridView上每個Item顯示圖片的寬高。
        gridView.setAdapter(new ImageAdapter(rootView.getContext(), (int) (dm.widthPixels / 4.5),
                (int) (dm.widthPixels / 4.5), iconIds));
        //給GridView加上一個短按事件監聽器。
        gridView.setOnItemClickListener(new ItemClickListener());
        //指定每行要有幾個Item
        gridView.setNumColumns(4);
        gridView.setBackgroundResource(R.drawable.main_bg);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The background's callback is cleared so the drawable no longer refers to the grid view
        // after the fragment is gone.
        super.onDestroy();
        //To release images from the memory.
        gridView.getBackground().setCallback(null);
        if (null != backgroundDrawable && !backgroundDrawable.getBitmap().isRecycled())
            backgroundDrawable.getBitmap().recycle();
    }

    //設定GridView的監聽器，監聽短按事件，送出分析事件後載入所點選的路線。
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent,//The AdapterView where the click happened
                                View view,//The view within the AdapterView that was clicked
                                int position,//The position of the view in the adapter
                                long id//The row id of the item that was clicked
        ) {
            // Every case passes the tracker a value built from category, "Push" and a route label,
            // then calls loadRoute with position and iconIds[position]; only the label differs.
            switch (position) {
                case 0:
                    // Position 0 is freeway_1, labelled N1.
                    tracker.t(new d_2()
                            .d(category)
                            .c("Push")
                            .e("N1").a());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                case 1:
                    tracker.t(new d_2()
                            .d(category)
                            .c("Push")
                            .e("N2").a());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                case 2:
                    tracker.t(new d_2()
                            .d(category)
                            .c("Push")
                            .e("N3").a());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                case 3:
                    tracker.t(new d_2()
                            .d(category)
                            .c("Push")
                            .e("N4").a());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;

                case 4:
                    tracker.t(new d_2()
                            .d(category)
                            .c("Push")
                            .e("N5").a());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                case 5:
                    tracker.t(new d_2()
                            .d(category)
                            .c("Push")
                            .e("N6").a());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                // The table has no freeway_7 or freeway_9, so from here the label no longer
                // follows position: index 6 is N8, index 7 is N10.
                case 6:
                    tracker.t(new d_2()
                            .d(category)
                            .c("Push")
                            .e("N8").a());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                case 7:
                    tracker.t(new d_2()
                            .d(category)
                            .c("Push")
                            .e("N10").a());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                case 8:
                    // Index 8 is freeway_3_2, labelled N3A.
                    tracker.t(new d_2()
                            .d(category)
                            .c("Push")
                            .e("N3A").a());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                case 9:
                    // Index 9 is freeway_1_2, labelled N1H.
                    tracker.t(new d_2()
                            .d(category)
                            .c("Push")
                            .e("N1H").a());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                // From index 10 each highway_NN_s icon is labelled FNN, e.g. highway_62_s as F62.
                case 10:
                    tracker.t(new d_2()
                            .d(category)
                            .c("Push")
                            .e("F62").a());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                case 11:
                    tracker.t(new d_2()
                            .d(category)
                            .c("Push")
                            .e("F64").a());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                case 12:
                    tracker.t(new d_2()
                            .d(category)
                            .c("Push")
                            .e("F66").a());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                case 13:
                    tracker.t(new d_2()
                            .d(category)
                            .c("Push")
                            .e("F68").a());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                case 14:
                    tracker.t(new d_2()
                            .d(category)
                            .c("Push")
                            .e("F72").a());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                case 15:
                    tracker.t(new d_2()
                            .d(category)
                            .c("Push")
                            .e("F74").a());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                case 16:
                    tracker.t(new d_2()
                            .d(category)
                            .c("Push")
                            .e("F76").a());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                case 17:
                    tracker.t(new d_2()
                            .d(category)
                            .c("Push")
                            .e("F78").a());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                case 18:
                    tracker.t(new d_2()
                            .d(category)
                            .c("Push")
                            .e("F82").a());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                case 19:
                    tracker.t(new d_2()
                            .d(category)
                            .c("Push")
                            .e("F84").a());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                case 20:
                    tracker.t(new d_2()
                            .d(category)
                            .c("Push")
                            .e("F86").a());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                case 21:
                    tracker.t(new d_2()
                            .d(category)
                            .c("Push")
                            .e("F88").a());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                // Positions without a case call loadRoute but give the tracker nothing.
                default:
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
            }
        }

    }
}
