/*
 * Lets the user either upload locally pending records to the server or replace local reference
 * tables with server data, depending on the "mode" intent extra. initializeWindow counts rows
 * whose estatus is 'P', null or empty and sets dataExists; that flag blocks import while anything
 * is still pending and blocks export when nothing is. Import can also copy another salesman's
 * data, but only after ServerSync accepts that salesman's password. Both transfers run in an
 * AsyncTask that shows the static progressDialog, sends one request per table or row, and finishes
 * the activity when done.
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
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ImportExport extends ActivityEx {
	Cursor c;
	String mode = "";
	RelativeLayout rlExportMain;
	RelativeLayout rlImportMain;
	TextView tvVisited;
	TextView tvOrders;
	TextView tvCollection;
	TextView tvFeedBacks;
	Spinner spDays;
	CheckBox cbSManMerge;
	Button btnSman;
	EditText txtSmanPwd;
	/**
	 * Id of the salesman picked in the selection dialog; 0 means none picked, and import with
	 * merge is refused while it is 0 or less.
	 */
	int currentSman = 0;

	// Shared
	public static boolean mustSync;
	public static Context context;
	/**
	 * Set by initializeWindow from the order, payment and feedback counts only; btnImport does
	 * nothing while it is true and btnSyncToServer does nothing while it is false.
	 */
	public static boolean dataExists;
	/**
	 * Static so both AsyncTasks can reach it; it is created again in every onPreExecute and
	 * dismissed in onPostExecute.
	 */
	public static ProgressDialog progressDialog;
	/**
	 * Backing list for caUser, filled from the server's salesman list with the local salesman left
	 * out.
	 */
	public static ArrayList<ContentValues> alUser;
	public static CustomAdapter caUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_export);
		context = this;

		// Only "import" and "export" are checked below; any other value hides both layouts and
		// uses the "Export Data" title.
		mode = getIntent().getStringExtra("mode");
		setTitle((mode.equalsIgnoreCase("import")) ? "Import Data"
				: "Export Data");

		// Init layout
		rlExportMain = (RelativeLayout) findViewById(R.id.rlExportMain);
		rlImportMain = (RelativeLayout) findViewById(R.id.rlImportMain);
		rlExportMain.setVisibility((mode.equalsIgnoreCase("export")) ? RelativeLayout.VISIBLE
				: RelativeLayout.GONE);
		rlImportMain.setVisibility((mode.equalsIgnoreCase("import")) ? RelativeLayout.VISIBLE
				: RelativeLayout.GONE);

		tvVisited = (TextView) findViewById(R.id.tvVisited);
		tvOrders = (TextView) findViewById(R.id.tvOrders);
		tvCollection = (TextView) findViewById(R.id.tvCollection);
		tvFeedBacks = (TextView) findViewById(R.id.tvFeedBacks);
		spDays = (Spinner) findViewById(R.id.spDays);
		cbSManMerge = (CheckBox) findViewById(R.id.cbSManMerge);
		btnSman = (Button) findViewById(R.id.btnSman);
		txtSmanPwd = (EditText) findViewById(R.id.txtSmanPwd);
		// Read here only to choose the result code in onBackPressed.
		mustSync = getIntent().getBooleanExtra("mustSync", false);

		// Spinner
		String[] spinnerArr = new String[] { "1", "2", "3", "4", "5", "6", "7" };
		// The import sends the selected position, not the label, so picking "1" sends next=0 and
		// picking "7" sends next=6.
		spDays.setAdapter(new ArrayAdapter<String>(this, R.layout.sp_list,
				R.id.textName, spinnerArr));

		// Init data
		initializeWindow();
		// Created after initializeWindow, so the list starts empty and is filled only when the
		// merge box is ticked.
		alUser = new ArrayList<ContentValues>();
		// Each row shows the entry's id and name; the picker dialog reads the same alUser
		// positions to learn which one was tapped.
		caUser = new CustomAdapter(this, R.layout.sp_list, R.id.textName,
				alUser, new CustomAdapter.AdapterCallbacks() {
					@Override
					public View onItemView(int position, View convertView,
							ArrayList<ContentValues> array) {
						((TextView) convertView.findViewById(R.id.textid))
								.setText(array.get(position).getAsString("id"));
						((TextView) convertView.findViewById(R.id.textName))
								.setText(array.get(position)
										.getAsString("name"));
						return convertView;
					}
				});
	}

	/**
	 * Fills the four summary lines and sets dataExists, then may show a dialog that cannot be
	 * cancelled and that closes the activity. Every query below reuses the field c.
	 */
	public void initializeWindow() {
		// Get Data
		c = Db.rawQuery(
				"SELECT * FROM otp WHERE otpstatus='S' AND (estatus='P' OR estatus IS NULL OR estatus='') GROUP BY pid",
				null);
		// GROUP BY pid makes the count one per customer, so three visits to the same customer
		// count as 1.
		tvVisited.setText("Total Visited Customers: "
				+ String.valueOf(c.getCount()) + ".");

		// Reset before the checks so that only current pending rows can set it; the visited count
		// above never sets it.
		dataExists = false;
		int cnt1, cnt2;
		c = Db.rawQuery(
				"SELECT * FROM order_master WHERE estatus='P' OR estatus IS NULL OR estatus=''",
				null);
		if (c.getCount() > 0) {
			dataExists = true;
			// cnt1 counts pending orders and cnt2 counts distinct customers, e.g. 5 orders from 3
			// customers shows "Orders: 5 Order(s) from 3 Customer(s).".
			cnt1 = c.getCount();
			c = Db.rawQuery(
					"SELECT distinct pid FROM order_master WHERE estatus='P' OR estatus IS NULL OR estatus=''",
					null);
			cnt2 = c.getCount();
			tvOrders.setText("Orders: " + String.valueOf(cnt1)
					+ " Order(s) from " + String.valueOf(cnt2) + " Customer(s).");
		} else {
			tvOrders.setText("Orders: no order data found.");
		}
		c = Db.rawQuery(
				"SELECT distinct pid FROM payment_master WHERE estatus='P' OR estatus IS NULL OR estatus=''",
				null);
		if (c.getCount() > 0) {
			dataExists = true;
			cnt1 = c.getCount();
			// Sums amt over the detail rows of every pending payment master, while cnt1 is the
			// number of distinct customers with a pending payment.
			c = Db.rawQuery(
					"SELECT sum(amt) FROM payment_dtls WHERE payid IN (SELECT id FROM payment_master WHERE estatus='P' OR estatus IS NULL OR estatus='')",
					null);
			c.moveToFirst();
			float cval = c.getFloat(0);
			tvCollection.setText("Collection: \u20B9" + ff(cval) + "/- from "
					+ String.valueOf(cnt1) + " Customer(s).");
		} else {
			tvCollection.setText("Collection: no collections found.");
		}
		c = Db.rawQuery(
				"SELECT * FROM sman_log WHERE estatus='P' OR estatus IS NULL OR estatus=''",
				null);
		if (c.getCount() > 0) {
			dataExists = true;
			cnt1 = c.getCount();
			tvFeedBacks.setText("Feedbacks: " + String.valueOf(cnt1)
					+ " feedbacks.");
		} else {
			tvFeedBacks.setText("Feedbacks: 0 feedbacks.");
		}

		// Show message box
		if (dataExists) {
			// Importing replaces local tables, so it is refused while unsent data exists.
			if (mode.equalsIgnoreCase("import")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
				builder.setTitle("Data Exists");
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});
				builder.setMessage("Please Export data before importing...!");
				builder.show();
			}
		} else {
			// With nothing pending, export has nothing to send; in import mode the merge option is
			// reset and the salesman button is hidden instead.
			if (mode.equalsIgnoreCase("export")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
				builder.setTitle("No Data");
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});
				builder.setMessage("There are no data to export...!");
				builder.show();
			} else {
				cbSManMerge.setChecked(false);
				btnSman.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// RESULT_OK only when the caller passed mustSync=true; otherwise RESULT_FIRST_USER.
		setResult((mustSync) ? RESULT_OK : RESULT_FIRST_USER);
		finish();
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnSman:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select Sales Man");
			// Position 0 is shown as checked, but currentSman stays unchanged until an item is
			// actually tapped.
			builder.setSingleChoiceItems(caUser, 0,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							currentSman = Integer.parseInt(alUser.get(which)
									.getAsString("id"));
							btnSman.setText(alUser.get(which)
									.getAsString("name"));
							dialog.cancel();
						}
					});
			builder.create().show();
			break;
		case R.id.btnImport:
			// Matches the guard in initializeWindow, so import cannot start while unsent data
			// exists.
			if (dataExists)
				return;
			if (cbSManMerge.isChecked()) {
				if (currentSman <= 0) {
					showMessage("Error", "Please select Sales Man");
					btnSman.requestFocus();
					return;
				}
				// A password that is empty after trimming is rejected before any server call; the
				// untrimmed text is what gets sent.
				if (txtSmanPwd.getText().toString().trim()
						.equalsIgnoreCase("")) {
					showMessage("Error", "Please enter Sales Man Password");
					txtSmanPwd.requestFocus();
					return;
				}
				// Check Password
				ServerSync.checkSmanPwd(String.valueOf(currentSman),
						txtSmanPwd.getText().toString(), context, false,
						new ServerSync.CustomRunnable() {
							@Override
							public void run() {
							}

							@Override
							public void run(String result) {
								// Only a result equal to "success", ignoring case, starts the
								// import; any other reply shows the invalid-password message.
								checkPwd(result.equalsIgnoreCase("success"));
							}

							@Override
							public void run(ArrayList<ContentValues> array) {
							}
						});
				// Returns so that, with merge ticked, import starts only from the password
				// callback and never right away.
				return;
			}
			// Import data
			importData();
			break;
		case R.id.btnSyncToServer:
			if (!dataExists)
				return;
			exportData();
			break;
		case R.id.cbSManMerge:
			btnSman.setVisibility((cbSManMerge.isChecked()) ? View.VISIBLE
					: View.GONE);
			// The password field follows the button, so both appear or disappear together.
			txtSmanPwd.setVisibility(btnSman.getVisibility());
			if (cbSManMerge.isChecked()) {
				// Get List
				ServerSync.getSmanList(context, true, new ServerSync.CustomRunnable() {
					@Override
					public void run(String result) {
					}

					@Override
					public void run() {
					}

					@Override
					public void run(ArrayList<ContentValues> array) {
						if (array != null) {
							// Exclude current sman
							c = Db.rawQuery("SELECT id FROM sman", null);
							c.moveToFirst();
							alUser.clear();
							for (int i = 0; i < array.size(); i++) {
								if (c.getInt(0) == array.get(i).getAsInteger(
										"id"))
									continue;
								alUser.add(new ContentValues());
								int cnt = alUser.size() - 1;
								alUser.get(cnt).put("id",
										array.get(i).getAsString("id"));
								alUser.get(cnt).put("name",
										array.get(i).getAsString("name"));
							}
						}
						caUser.notifyDataSetChanged();
					}
				});
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Callback target for the password check; on success it runs the same import path as an import
	 * without merge.
	 */
	public void checkPwd(boolean isSuccess) {
		if (isSuccess) {
			// Import data
			importData();
		} else {
			showMessage("Error", "Sales Man Password is invalid.");
		}
	}

	// Export data
	public void exportData() {
		// Check connection
		NetMan nc = new NetMan(ImportExport.this);
		// Without a connection the method returns and the activity stays open.
		if (!nc.checkConnection())
			return;
		checkClearData();

		// Async task
		AsyncTask<Void, Integer, Integer> task = new AsyncTask<Void, Integer, Integer>() {
			// Written by doInBackground and read by onProgressUpdate, so the dialog message
			// follows the current table.
			String currentTitle = "";

			@Override
			protected void onPreExecute() {
				progressDialog = new ProgressDialog(context);
				progressDialog.setTitle("Exporting data");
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
					// The salesman id is the first column of the first row of sman and is sent
					// with every record.
					String sman = c.getString(0);
					String saveCmd[] = { "save_order", "save_payment",
							"save_log", "save_otp" };
					String tables[] = { "order_master", "payment_master",
							"sman_log", "otp" };
					String detTables[] = { "order_dtls", "payment_dtls", "",
							"" };
					String description[] = { "Orders", "Payments",
							"Feedbacks", "Visit Log" };
					String condFields[] = { "oid", "payid", "", "" };
					// The five arrays are parallel by index: index 0 sends order_master with
					// order_dtls linked by oid, index 1 payment_master with payment_dtls linked by
					// payid, and indexes 2 and 3 have no detail table, so their empty names skip
					// the detail section.
					for (int i = 0; i < 4; i++) {
						c = Db.rawQuery(
								"SELECT * FROM " + tables[i]
										+ " WHERE (estatus='P' OR estatus IS NULL OR estatus='')",
								null);
						if (c.getCount() > 0) {
							currentTitle = "Sending " + description[i];
							// The bar's maximum is the number of pending rows in this table, and
							// the position reported below is the row's cursor position.
							progressDialog.setMax(c.getCount());
							publishProgress(0);
							while (c.moveToNext()) {
								publishProgress(c.getPosition());
								List<NameValuePair> pairs = new ArrayList<NameValuePair>(
										2);
								pairs.add(new BasicNameValuePair("cmd",
										saveCmd[i]));
								pairs.add(new BasicNameValuePair("_sman", sman));
								pairs.add(new BasicNameValuePair("_rdate", sDate));
								// Master
								pairs = Http.cursorToNameValues(c, pairs, "");
								if (!detTables[i].equalsIgnoreCase("")) {
									// Detail section
									String query = "SELECT * FROM "
											+ detTables[i] + " WHERE "
											+ condFields[i] + "='"
											+ c.getString(0) + "'";
									// Payment details are joined to outstandings so that each line
									// also carries doc_typ, doc_no and firm of the bill it pays.
									if (detTables[i].equalsIgnoreCase(
											"payment_dtls"))
										query = "SELECT pd.*,os.doc_typ,os.doc_no,os.firm FROM payment_dtls AS pd INNER JOIN outstandings AS os on os.id=pd.billid WHERE pd.payid='"
												+ c.getString(0) + "'";
									// Each detail row is added with the prefix "dtls[n]", where n
									// is its cursor position, so a payment with two lines sends
									// dtls[0] and dtls[1] fields in the same request.
									Cursor cLoc = Db.rawQuery(query, null);
									if (c.getCount() > 0)
										while (cLoc.moveToNext())
											pairs = Http.cursorToNameValues(
													cLoc,
													pairs,
													"dtls["
															+ cLoc.getPosition()
															+ "]");
								}
								String ret = Http.submitData(pairs);
								// A row is marked 'E' only after the server answers "success",
								// which takes it out of every pending query. On any other answer
								// the task stops; rows already marked stay exported, and the rest
								// stay pending for the next export.
								if (ret.equalsIgnoreCase("success")) {
									Db.execSQL("UPDATE " + tables[i]
											+ " SET estatus='E' WHERE id='"
											+ c.getString(0) + "'");
								} else {
									// Error
									Log.d("doInBackground", "Error from Server: " + ret);
									return null;
								}
							}
						}
					}
				} catch (Exception e) {
					// Any exception is only logged; onPostExecute still runs and closes the
					// activity.
					Log.d("doInBackground", e.toString());
				}
				return null;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (progressDialog != null)
					progressDialog.dismiss();
				super.onPostExecute(result);
				// Finishes whatever the outcome, without setting a result.
				finish();
			}
		};
		// Execute
		task.execute();
	}

	// Import Data
	public void importData() {
		// Check connection
		NetMan nc = new NetMan(ImportExport.this);
		if (!nc.checkConnection())
			return;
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
					// Get sales man and auto run days
					Cursor c = Db.rawQuery("SELECT * FROM sman", null);
					c.moveToFirst();
					int autodays = spDays.getSelectedItemPosition();
					// Starts with "&" so it can be appended directly after "cmd=..." in every
					// request.
					String parameter = "&sman=" + c.getString(0) + "&rdate="
							+ sDate + "&next=" + String.valueOf(autodays);
					// Version
					parameter += "&version=" + BuildConfig.VERSION_CODE;
					// SMAN Merge
					if (cbSManMerge.isChecked()) {
						// With merge ticked, the chosen salesman id and the entered password are
						// added to every request.
						parameter += "&copysman="
								+ String.valueOf(currentSman);
						parameter += "&copysmanPwd="
								+ txtSmanPwd.getText().toString();
					}

					ArrayList<ContentValues> cursorArray;
					// The three arrays are parallel: retCmd[i] fetches the rows that replace
					// tables[i], and description[i] labels the progress messages.
					String retCmd[] = { "getpara", "getpline", "getitems",
							"getroute", "getcustomer", "getoutstandings",
							"getledger", "getitemhistory", "getsmanlog" };
					String tables[] = { "para", "pline", "item", "route",
							"customer", "outstandings", "ledger",
							"item_history", "sman_log" };
					String description[] = { "Parameters", "Product Lines",
							"Items", "Route Info", "Customers",
							"Outstanding List", "General Ledger",
							"Item History", "Feedbacks" };
					// Import data
					String logIds = "";
					for (int i = 0; i < tables.length; i++) {
						currentTitle = "Getting " + description[i];
						progressDialog.setMax(1);
						publishProgress(0);
						cursorArray = Http.fetchArray("cmd=" + retCmd[i]
								+ parameter);
						// A null reply stops the whole import; tables handled earlier in the loop
						// have already been replaced.
						if (cursorArray == null)
							return null;
						progressDialog.setMax(cursorArray.size());
						currentTitle = "Saving " + description[i];
						publishProgress(0);
						// The table is emptied before inserting, so its contents are replaced
						// completely; an empty reply leaves it empty.
						Db.execSQL("DELETE FROM " + tables[i]);
						// Write to database
						for (int j = 0; j < cursorArray.size(); j++) {
							publishProgress(j);
							Db.insert(tables[i], "", cursorArray.get(j));
							if (tables[i].equals("sman_log")) {
								// Collects the ids of the received sman_log rows as a comma list,
								// e.g. "12,15".
								logIds = logIds
										+ ((logIds.equals("")) ? "" : ",")
										+ cursorArray.get(j).getAsString("id");
							}
						}
					}
					// Delete LOG
					try {
						// Sends the collected log ids back with clear_logs; failure of this call
						// is ignored so it cannot undo the import.
						Http.fetchStr("cmd=clear_logs" + parameter + "&logids="
								+ logIds);
					} catch (Exception e) {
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
				// Runs whatever the outcome of doInBackground, recording sDate as the run date and
				// sTime as both start and last time.
				Db.execSQL("INSERT INTO run_dates(run_date,run_start,run_last)VALUES('"
						+ sDate + "','" + sTime + "','" + sTime + "')");
				setResult(RESULT_FIRST_USER);
				finish();
				super.onPostExecute(result);
			}
		};
		// Execute
		task.execute();
	}
}
