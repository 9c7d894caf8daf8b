/*
 * Wraps the app's default shared preferences in one shared instance, with typed getters, and with
 * setters that apply each write asynchronously. getNextNo and setNextNo together keep a running
 * number per key, such as P_DOC_NO_ORDER and P_DOC_NO_PAYMENT, stored as a string.
 */
package com.fendaria.wisecat;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Pref {

    public static final String P_DOC_NO_ORDER = "DOC_NO_ORDER";
    public static final String P_DOC_NO_PAYMENT = "DOC_NO_PAYMENT";
    public static Pref prefObj;
    SharedPreferences prefs;
    Context context;

    /**
     * Only the first context's application is used. Later calls return the same instance and
     * ignore con.
     */
    public static Pref init(Context con) {
        if(prefObj == null) prefObj = new Pref(con);
        return prefObj;
    }

    public Pref(Context con) {
        // The application context is kept so the instance can outlive the activity that first
        // created it.
        context = con.getApplicationContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(con.getApplicationContext());
    }

    public String getString(String key, String default_val) {
        return prefs.getString(key, default_val);
    }

    public boolean getBoolean(String key, boolean default_val) {
        return prefs.getBoolean(key, default_val);
    }

    /**
     * Integers are kept as strings here, so the value is read as a string and parsed; a missing
     * key, non-numeric text or a value stored under another type falls back to default_val.
     */
    public int getInt(String key, int default_val) {
        try {
            return Integer.parseInt(prefs.getString(key, String.valueOf(default_val)));
        }
        catch (Exception e) {
            return default_val;
        }
    }

    public void setString(String key, String value) {
        SharedPreferences.Editor editSharedPreferences = prefs.edit();
        editSharedPreferences.putString(key, value);
        editSharedPreferences.apply();
    }

    public void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editSharedPreferences = prefs.edit();
        editSharedPreferences.putBoolean(key, value);
        editSharedPreferences.apply();
    }

    public void setFloat(String key, float value) {
        SharedPreferences.Editor editSharedPreferences = prefs.edit();
        editSharedPreferences.putFloat(key, value);
        editSharedPreferences.apply();
    }

    /**
     * Returns the number to use now without advancing it; an absent, empty, unparsable or zero
     * value is reset to "1" and read again, so the first call yields 1.
     */
    public int getNextNo(String key){
        String strNo = prefs.getString(key, "0");
        strNo = strNo.equals("") || strNo == null ? "0" : strNo;
        int iNo = 0;
        try {
            iNo = Integer.parseInt(strNo);
        }
        catch (Exception e){}
        if(iNo == 0){
            setString(key, "1");
            return getNextNo(key);
        }
        return iNo;
    }

    public void setNextNo(String key){
        // Stores the current number plus one, e.g. stored 7 becomes 8; call it after using the
        // number that getNextNo returned.
        setString(key, String.valueOf(getNextNo(key)+1));
    }

}
