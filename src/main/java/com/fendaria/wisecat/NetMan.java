/*
 * Checks for a usable network and holds app-wide static settings: the three server URLs, the firm
 * fields and a flag that skips the network check. checkConnection wraps isConnectingToInternet and
 * adds a toast and an errorMessage when it fails. fixHttpsUrls upgrades the stored URL rows in the
 * settings table to https. The static fields are shared by every caller in the process, while
 * errorMessage and the Context belong to one instance.
 */
package com.fendaria.wisecat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

public class NetMan {
	Context context;
	/**
	 * When blockCheck is true, isConnectingToInternet reports a connection without asking the
	 * system.
	 */
	public static boolean blockCheck, firmConfirmed;
	public static int firmID;
	public static String HTTP_URL_I = "https://vendor.example/wisedroid/{firm}/importexport/import.php";
	public static String HTTP_URL_E = "https://vendor.example/wisedroid/{firm}/importexport/export.php";
	public static String HTTP_URL_U = "https://vendor.example/wisedroid/update/";
	/** The three URLs as the app comes, with the {firm} placeholder that a firm pick fills in. */
	public static final String[] HTTP_URL_TEMPLATES = {HTTP_URL_I, HTTP_URL_E, HTTP_URL_U};

	public static String firmName = "";
	public static String firmCode = "";
	
	String errorMessage = "";

	public NetMan(Context context) {
		this.context = context;
	}

	public boolean checkConnection(){
		try{
			if(!isConnectingToInternet()){
				errorMessage = "No Internet Connection";
				Toast.makeText(context, "No Internet Connection", Toast.LENGTH_SHORT).show();
				return false;
			}else{
				return true;
			}
		}catch(Exception e){
			errorMessage = e.toString();
			Log.d("NetMan_checkConnection", errorMessage);
			return false;
		}
	}
		
	public boolean isConnectingToInternet() {
		try {
			if (blockCheck){
				return true;
			}
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo[] netInfo = cm.getAllNetworkInfo();
				if (netInfo != null) {
					// One CONNECTED entry among all the networks is enough; with none, or with no
					// ConnectivityManager, the result is false.
					for (int i = 0; i < netInfo.length; i++) {
						if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
							return true;
						}
					}
				}
			}
			return false;
		}catch(Exception e){
			errorMessage = e.toString();
			Log.d("NetMan_isConnectingToInternet", errorMessage);
			return false;
		}
    }
	
	public static void fixHttpsUrls(SQLiteDatabase db){
		Cursor cur = db.rawQuery("SELECT "
				+ "sname,"
				+ "svalue "
				+ "FROM settings "
				+ "WHERE sname in ('HTTP_URL_I','HTTP_URL_E','HTTP_URL_U')", null);
		if(cur.getCount()>0){
			ContentValues cv = new ContentValues();
			while(cur.moveToNext()){
				if(cur.getString(cur.getColumnIndex("svalue")).contains("http://")){
					cv.clear();
					cv.put("svalue", cur.getString(cur.getColumnIndex("svalue")).replace("http://", "https://"));
					db.update("settings", cv, "sname=?", new String[]{cur.getString(cur.getColumnIndex("sname"))});
				}
			}
		}
		cur.close();
	}
}
