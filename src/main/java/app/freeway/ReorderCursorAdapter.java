/*
 * Keeps a HashMap list in step with a drag-sort list. Each drop or remove is first handled by
 * MappingCursorAdapter, then applied to items, saved through PrefStore as Gson JSON, and appended
 * to the static moveLog.
 */
package app.freeway;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.DisplayMetrics;

import com.google.gson.Gson;

import dragsort.MappingCursorAdapter;
import traffic.web.PrefStore;

import java.util.ArrayList;
import java.util.HashMap;

public class ReorderCursorAdapter extends MappingCursorAdapter {
    ArrayList<HashMap<String, Object>> items;
    public static String moveLog="";
     
    public ReorderCursorAdapter(Context context, int layout, Cursor c,
            String[] from, int[] to, int flags,
            ArrayList<HashMap<String, Object>> items, DisplayMetrics metrics) {
        super(context, layout, c, from, to, flags);
        this.items = items;
        // The context must be an Activity, because PrefStore.init is given one through this cast.
        PrefStore.init((Activity) context);
    }
     
    private void saveItems(){
        PrefStore.setPredictListItemJson(new Gson().toJson(items));
    }
     
    @Override
    public void drop(int line_from,int line_to)
    {
        super.drop(line_from, line_to);
        //把from,to儲存,切換資料
        final HashMap<String, Object> from = items.get(line_from);
        // Drops are logged as "from,to;" and removals as "line;", giving for example "0,2;1;".
        moveLog+=line_from + "," + line_to + ";";
        
        // Remove, then insert at line_to: starting from [A,B,C], drop(0,2) gives [B,C] and then
        // [B,C,A].
        items.remove(line_from);
        items.add(line_to, from);
        saveItems();
    }
    @Override
    public void remove(int line) 
    {
        super.remove(line);
        //刪除資料
        System.out.println("remove:"+line);
        moveLog+=line + ";";
        items.remove(line);
        saveItems();
    }
}
