/*
 * Keeps a list of route maps in step with a drag-sortable cursor adapter by repeating each drop
 * and removal on that list, and appends every change to text logs: moveLog is shared by all
 * instances, removedRouteIds belongs to each adapter.
 */
package com.norvato.android.subscribe;

import android.content.Context;
import android.database.Cursor;

import dragsort.MappingCursorAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class RouteListAdapter extends MappingCursorAdapter {
	/**
	 * Must hold routes in the same order as the adapter rows, because drop and remove index it by
	 * row position.
	 */
	ArrayList<HashMap<String, String>> routes;
	public static String moveLog = "";
    public RouteListAdapter(Context context, int layout, Cursor c, String[] from, int[] to,
			int flags, ArrayList<HashMap<String, String>> routes) {
		super(context, layout, c, from, to, flags);
		this.routes = routes;
	}
    String removedRouteIds = "";
    @Override  
    public void drop(int from, int to) {  
        super.drop(from, to);
        
        HashMap<String, String> route = routes.get(from);      
        moveLog += ""+from+","+to+";";
        routes.remove(from);  
        // Insertion uses the list after removal. Example: [a,b,c] with drop(0,2) becomes
        // [b,c,a].
        routes.add(to, route);   
    }  
	
    @Override  
    public void remove(int which) {  
        super.remove(which);  
        // Example: removing row 3 appends "3;" here, while drop(0,2) appends "0,2;".
        moveLog += ""+which+";";
        String routeId = routes.get(which).get("routeID");
        removedRouteIds += ""+routeId+";";
        routes.remove(which);  
    }  
	
}
