/*
 * Static wrapper over one SharedPreferences file named RefreshSet, storing refresh flags, cycles,
 * subscription state, announcement data, registration id, uuid and privacy consent. init must run
 * first. Getters then read a key with a fixed default, and setters go through saveValue, which
 * writes by the value's runtime type and commits.
 */
package traffic.web;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PrefStore {
    /**
     * Null until init; every getter except isPrivacyAgreement, and saveValue, dereference it and
     * throw NullPointerException before then.
     */
    private static SharedPreferences prefs;

    public static void setSubscribeRefresh(boolean isRefresh){
        saveValue("subscribe_isRefresh", isRefresh);
    }

    public static void setUuid(int uuid){
        saveValue("uuid", uuid);
    }

    public static String getAddSubscribeState(){
        // Defaults to "record" when the key was never written.
        return prefs.getString("addsubscribe_state", "record");
    }

    public static String getAnnounceDatetime(){
        return prefs.getString("announce_datetime", "");
    }

    public static String getAnnounceVersion(){
        return prefs.getString("announce_version", "");
    }

    public static int getFreewayCycle(){
        return prefs.getInt("freeway_cycle", 0);
    }

    public static boolean isFreewayDetourTraffic(){
        // Refresh, detour and autofollow flags default to true when unset, the privacy flag to
        // false, and cycles and uuid to 0.
        return prefs.getBoolean("freeway_detour_isTraffic", true);
    }

    public static boolean isFreewayRefresh(){
        return prefs.getBoolean("freeway_isRefresh", true);
    }

    public static String getPredictListItemJson(){
        return prefs.getString("predict_listItemJson", null);
    }

    public static boolean isPrivacyAgreement(){
        // Unlike the other getters, returns false when init has not run yet.
        return prefs != null ? prefs.getBoolean("privacy_isAgreement",false) : false;
    }

    public static String getRegId(){
        return prefs.getString("regID", "");
    }

    public static int getSubscribeCycle(){
        return prefs.getInt("subscribe_cycle", 0);
    }

    public static boolean isSubscribeAutofollow(){
        return prefs.getBoolean("subscribe_isAutofollow", true);
    }

    public static boolean isSubscribeRefresh(){
        return prefs.getBoolean("subscribe_isRefresh", true);
    }

    public static int getUuid(){
        return prefs.getInt("uuid", 0);
    }

    public static void init(Activity activity){
        // Only the first call opens the file; later calls with other activities keep the first
        // store.
        if(prefs == null) {
                prefs = activity.getSharedPreferences("RefreshSet", Context.MODE_PRIVATE);
        }
    }

    /**
     * SharedPreference儲存方法
     */
    private static void saveValue(String key, Object value){
        SharedPreferences.Editor editor = prefs.edit();
        // Exact class checks: a Boolean, String or Integer is written under its type, while any
        // other type writes nothing yet still commits. A null value throws NullPointerException
        // from getClass, for example setRegId(null).
        if(value.getClass() == Boolean.class)
            editor.putBoolean(key,(boolean) value);
        if(value.getClass() == String.class)
            editor.putString(key, (String) value);
        if(value.getClass() == Integer.class)
            editor.putInt(key, (int) value);
        // commit writes to disk synchronously on the calling thread before returning; its success
        // flag is ignored.
        editor.commit();
    }

    public static void setAddSubscribeState(String state) {
        saveValue("addsubscribe_state", state);
    }

    public static void setAnnounceDatetime(String datetime){
        saveValue("announce_datetime",datetime);
    }

    public static void setAnnounceVersion(String version){
        saveValue("announce_version", version);
    }

    public static void setFreewayCycle(int freewayCycle){
        saveValue("freeway_cycle", freewayCycle);
    }

    public static void setFreewayDetourTraffic(boolean isFreewayDetourTraffic){
        saveValue("freeway_detour_isTraffic", isFreewayDetourTraffic);
    }

    public static void setFreewayRefresh(boolean isFreewayRefresh){
        saveValue("freeway_isRefresh", isFreewayRefresh);
    }

    public static void setPredictListItemJson(String predictListItemJson){
        saveValue("predict_listItemJson", predictListItemJson);
    }

    public static void setPrivacyAgreement(boolean isAgree){
        saveValue("privacy_isAgreement", isAgree);
    }

    public static void setRegId(String regID){
        saveValue("regID", regID);
    }

    public static void setSubscribeCycle(int subscribeCycle){
        saveValue("subscribe_cycle", subscribeCycle);
    }

    public static void setSubscribeAutofollow(boolean isAutofollow){
        saveValue("subscribe_isAutofollow", isAutofollow);
    }
}
