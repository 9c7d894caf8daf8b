/*
 * Asks for confirmation and, if the user agrees, downloads parameters, product lines and items and
 * replaces those local tables, then stores the time as LAST_REFRESH. Declining returns RESULT_OK;
 * a missing connection or a finished refresh returns RESULT_FIRST_USER.
 */
package com.fendaria.wisecat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

public class ImportStock extends ActivityEx {
	public static ProgressDialog progressDialog;
	public static Context context;
	Cursor c;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_stock);
		context = this;
		// Message
		new AlertDialog.Builder(this).setTitle("Confirm")
				.setMessage("Refresh Stock List?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						importData();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel
						setResult(RESULT_OK);
						finish();
					}
				}).setCancelable(false).show();
	}
	
	// Import Data
	public void importData() {
		// Check connection
		NetMan nc = new NetMan(ImportStock.this);
		// Unlike the import in ImportExport, a missing connection closes the activity instead of
		// leaving it open.
		if (!nc.checkConnection()) {
			setResult(RESULT_FIRST_USER);
			finish();
			return;
		}
		checkClearData();

		// Async task
		AsyncTask<Void, Integer, Integer> task = new AsyncTask<Void, Integer, Integer>() {
			String currentTitle = "";

			@Override
			protected void onPreExecute() {
				progressDialog = new ProgressDialog(context);
				progressDialog.setTitle("Retrieving data");
				progressDialog.setMessage("Please wait.");
				progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setProgress(0);
				progressDialog.setMax(1);
				progressDialog.show();
				super.onPreExecute();
			}

			@Override
			protected void onProgressUpdate(Integer... current) {
				progressDialog.setMessage(currentTitle);
				progressDialog.setProgress(current[0]);
				super.onProgressUpdate(current);
			}

			@Override
			protected Integer doInBackground(Void... params) {
				try {
					Cursor c = Db.rawQuery("SELECT * FROM sman", null);
					c.moveToFirst();
					// next is always 1 here, and no version or merge parameters are sent.
					String parameter = "&sman=" + c.getString(0) + "&rdate="
							+ sDate + "&next=1";

					ArrayList<ContentValues> cursorArray;
					String retCmd[] = { "getpara", "getpline", "getitems" };
					String tables[] = { "para", "pline", "item" };
					String description[] = { "Parameters", "Product Lines",
							"Items" };
					// Import data
					for (int i = 0; i < tables.length; i++) {
						currentTitle = "Checking " + description[i];
						progressDialog.setMax(1);
						publishProgress(0);
						cursorArray = Http.fetchArray("cmd=" + retCmd[i]
								+ parameter);
						// A null reply stops the refresh; tables handled earlier in the loop have
						// already been replaced.
						if (cursorArray == null)
							return null;
						progressDialog.setMax(cursorArray.size());
						currentTitle = "Refreshing " + description[i];
						publishProgress(0);
						// The table is cleared before inserting, so an empty reply leaves it
						// empty.
						Db.execSQL("DELETE FROM " + tables[i]);
						// Write to database
						for (int j = 0; j < cursorArray.size(); j++) {
							publishProgress(j);
							Db.insert(tables[i], "", cursorArray.get(j));
						}
					}
				} catch (Exception e) {
					Log.d("doInBackground", e.toString());
				}
				return null;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (progressDialog != null)
					progressDialog.dismiss();
				// Stored even if doInBackground stopped early or failed, using sDate and sTime
				// joined by a space.
				setSetting("LAST_REFRESH", sDate + " " + sTime);
				setResult(RESULT_FIRST_USER);
				finish();
				super.onPostExecute(result);
			}
		};
		// Execute
		task.execute();
	}
}
