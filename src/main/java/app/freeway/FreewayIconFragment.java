/*
 * Shows a four-column grid of freeway and highway route icons, and on a tap logs an analytics
 * event for that route and asks the host activity to load it. onCreateView gets the application's
 * tracker, inflates the layout, sizes each cell from the screen width, and wires the grid to an
 * adapter over iconIds and to a click listener. The click listener reads the tracker and iconIds
 * fields set up there, so it relies on onCreateView having run first. onDestroy detaches the grid
 * background's callback and recycles a held background bitmap if there is one.
 */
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
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Must be hosted in a FreewayTabActivity whose application is an AnalyticsApplication, because
 * both are cast without checks and any other host throws ClassCastException.
 */
public class FreewayIconFragment extends Fragment {

    /**
     * Null until onCreateView runs; every tap that has a case below sends its event through it.
     */
    private Tracker tracker = null;
    GridView gridView = null;
    /**
     * Shared event category for every route tap; only the label changes from route to route.
     */
    private String category = "國快道路況";
    //To release Memory
    private BitmapDrawable backgroundDrawable = null;


    /**
     * Grid order of the icons: a cell's position indexes this array and also picks the analytics
     * label in the switch below, so reordering or inserting entries must be matched by the switch
     * cases.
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup rootContainer, Bundle savedInstanceState) {
        // Get the application's tracker
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        // The cast assumes the app's Application class is AnalyticsApplication, which owns the
        // tracker.
        tracker = application.getTracker();
        // attachToRoot is false because the fragment manager attaches the returned view itself,
        // and attaching here would add it twice.
        View rootView = inflater.inflate(R.layout.freewayiconfragment, rootContainer, false);
        //取得螢幕解析度，用來等一下設定GridView每個Item圖片的寬高
        DisplayMetrics dm = new DisplayMetrics();
        // Fills dm with the display size; widthPixels divided by 4.5, truncated to int, gives each
        // square cell's side, e.g. 1080 px wide gives 240 px cells, so four columns take 960 px
        // and leave 120 px of the row free of icons.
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
        // This background is what onDestroy later reads back through getBackground to clear its
        // callback.
        gridView.setBackgroundResource(R.drawable.main_bg);

        return rootView;
    }

    /**
     * By the time this runs the view has been torn down, but the gridView field still refers to
     * the grid built in onCreateView, so its background can still be reached.
     */
    @Override
    public void onDestroy() {
        // super runs first; the background's callback is then set to null so the drawable no
        // longer points back at the grid view and cannot keep it alive.
        super.onDestroy();
        //To release images from the memory.
        gridView.getBackground().setCallback(null);
        // Recycles only when a drawable is held and its bitmap is not already recycled, skipping
        // both the null case and a second recycle.
        if (null != backgroundDrawable && !backgroundDrawable.getBitmap().isRecycled())
            backgroundDrawable.getBitmap().recycle();
    }

    //設定GridView的監聽器，監聽短按事件，送出分析事件後載入所點選的路線。
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * Each case sends a Push event labelled with the route, then passes the same position and
         * its icon id to the host's loadRoute, so the event always goes out before the route
         * loads.
         */
        @Override
        public void onItemClick(AdapterView<?> parent,//The AdapterView where the click happened
                                View view,//The view within the AdapterView that was clicked
                                int position,//The position of the view in the adapter
                                long id//The row id of the item that was clicked
        ) {
            // Position 6, for example, sends label N8 and passes R.drawable.freeway_8, the seventh
            // entry of iconIds; cases 0 to 9 use N labels and cases 10 to 21 use F labels.
            switch (position) {
                case 0:
                    // build() turns the builder into the parameter map that send takes; the
                    // category field supplies the same category for every case.
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction("Push")
                            .setLabel("N1").build());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                case 1:
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction("Push")
                            .setLabel("N2").build());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                case 2:
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction("Push")
                            .setLabel("N3").build());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                case 3:
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction("Push")
                            .setLabel("N4").build());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;

                case 4:
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction("Push")
                            .setLabel("N5").build());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                case 5:
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction("Push")
                            .setLabel("N6").build());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                // Labels skip from N6 to N8 here, matching freeway_8 following freeway_6 in
                // iconIds.
                case 6:
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction("Push")
                            .setLabel("N8").build());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                // Position 7 is N10, paired with freeway_10.
                case 7:
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction("Push")
                            .setLabel("N10").build());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                // Position 8 pairs the N3A label with freeway_3_2.
                case 8:
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction("Push")
                            .setLabel("N3A").build());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                // Position 9 pairs the N1H label with freeway_1_2, the last of the N routes.
                case 9:
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction("Push")
                            .setLabel("N1H").build());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                // From here the cases follow the highway_NN_s icons; each label is F plus the
                // number in the icon name, e.g. position 10 is F62 with highway_62_s.
                case 10:
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction("Push")
                            .setLabel("F62").build());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                case 11:
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction("Push")
                            .setLabel("F64").build());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                case 12:
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction("Push")
                            .setLabel("F66").build());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                case 13:
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction("Push")
                            .setLabel("F68").build());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                case 14:
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction("Push")
                            .setLabel("F72").build());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                case 15:
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction("Push")
                            .setLabel("F74").build());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                case 16:
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction("Push")
                            .setLabel("F76").build());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                case 17:
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction("Push")
                            .setLabel("F78").build());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                case 18:
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction("Push")
                            .setLabel("F82").build());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                case 19:
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction("Push")
                            .setLabel("F84").build());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                case 20:
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction("Push")
                            .setLabel("F86").build());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                // Position 21 is the last iconIds entry, highway_88_s, labelled F88.
                case 21:
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction("Push")
                            .setLabel("F88").build());
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
                // A position with no case loads the route without sending any analytics event.
                default:
                    ((FreewayTabActivity) getActivity()).loadRoute(position, iconIds[position]);
                    break;
            }
        }

    }
}
