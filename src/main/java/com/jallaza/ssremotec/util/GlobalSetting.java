/*
 * Stores and reads the app's persisted values through Android SharedPreferences. Device details,
 * the rating prompt flag and the launch count share the private file named by
 * R.string.pref_device. The token is kept in a separate file named by R.string.pref_new_token.
 * Each setter writes with commit(), which returns only after the write finishes. Each getter
 * returns a fixed default when its key was never written.
 */
package com.jallaza.ssremotec.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.jallaza.ssremotec.R;

public class GlobalSetting {
    public static void setDeviceId(Context context , String uuid){
        final SharedPreferences prefs =
                context.getSharedPreferences(
                        context.getString(R.string.pref_device), Context.MODE_PRIVATE);


        // Overwrites any id saved earlier under the same key.
        prefs.edit().putString("latest_device_id", uuid).commit();
    }

    public static String getDeviceId(Context context){
        final SharedPreferences prefs =
                context.getSharedPreferences(
                        context.getString(R.string.pref_device), Context.MODE_PRIVATE);


        // Returns an empty string when no device id has been saved.
        return prefs.getString("latest_device_id", "");
    }

    public static void saveDevicePin3d(Context context , String pin, boolean support3d){
        final SharedPreferences prefs =
                context.getSharedPreferences(
                        context.getString(R.string.pref_device), Context.MODE_PRIVATE);


        // PIN and 3D flag are put in one editor and committed together, so they are written as a
        // single update.
        prefs.edit().putString("latest_device_pin", pin).putBoolean("latest_device_3d", support3d).commit();
    }


    public static void setDeviceMac(Context context , String mac){
        final SharedPreferences prefs =
                context.getSharedPreferences(
                        context.getString(R.string.pref_device), Context.MODE_PRIVATE);


        prefs.edit().putString("latest_device_mac", mac).commit();
    }

    public static String getDeviceMac(Context context){
        final SharedPreferences prefs =
                context.getSharedPreferences(
                        context.getString(R.string.pref_device), Context.MODE_PRIVATE);


        // Empty string when no MAC has been saved.
        return prefs.getString("latest_device_mac", "");
    }



    public static void setDeviceIp(Context context , String ip){
        final SharedPreferences prefs =
                context.getSharedPreferences(
                        context.getString(R.string.pref_device), Context.MODE_PRIVATE);


        prefs.edit().putString("latest_device_ip", ip).commit();
    }

    public static String getDeviceIp(Context context){
        final SharedPreferences prefs =
                context.getSharedPreferences(
                        context.getString(R.string.pref_device), Context.MODE_PRIVATE);


        // Empty string when no IP has been saved.
        return prefs.getString("latest_device_ip", "");
    }

    public static void setRateNeverShow(Context context ,boolean neverShow){
        final SharedPreferences prefs =
                context.getSharedPreferences(
                        context.getString(R.string.pref_device), Context.MODE_PRIVATE);


        prefs.edit().putBoolean("rate_never_show", neverShow).commit();
    }

    public static boolean getRateNeverShow(Context context){
        final SharedPreferences prefs =
                context.getSharedPreferences(
                        context.getString(R.string.pref_device), Context.MODE_PRIVATE);


        // Stays false until setRateNeverShow stores a value.
        return prefs.getBoolean("rate_never_show", false);
    }

    public static void setLaunchCount(Context context ,int count){
        final SharedPreferences prefs =
                context.getSharedPreferences(
                        context.getString(R.string.pref_device), Context.MODE_PRIVATE);


        prefs.edit().putInt("launch_counts", count).commit();
    }

    public static int getLaunchCount(Context context){
        final SharedPreferences prefs =
                context.getSharedPreferences(
                        context.getString(R.string.pref_device), Context.MODE_PRIVATE);


        // Defaults to 1, not 0: before any setLaunchCount call the first read returns 1.
        return prefs.getInt("launch_counts", 1);
    }

    public static boolean setToken(Context context,String token) {
        final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_new_token), Context.MODE_PRIVATE);
        // The only setter that reports the commit result: true when the token was written, false
        // when the write failed.
        return prefs.edit().putString("token", token).commit();
    }

    public static String getToken(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_new_token), Context.MODE_PRIVATE);
        // Empty string when no token has been stored.
        String token = prefs.getString("token", "");
        return token;
    }


}
