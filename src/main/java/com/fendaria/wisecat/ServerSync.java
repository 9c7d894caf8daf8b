/*
 * Runs two server calls off the main thread with AsyncTask and hands their results back on the
 * main thread through a CustomRunnable. Each task may show a non-cancelable spinner in
 * onPreExecute, calls Http in doInBackground, and in onPostExecute runs the callback before
 * dismissing the dialog. getSmanList delivers records through run(ArrayList), and checkSmanPwd
 * delivers a response string through run(String).
 */
package com.fendaria.wisecat;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;

public class ServerSync {
    public static void getSmanList(final Context context, final boolean showProgress, final CustomRunnable runAfter) {
        AsyncTask<Void, Void, Void> asyn = new AsyncTask<Void,Void,Void>() {
            // Both fields are written on the worker thread and read in onPostExecute, which
            // AsyncTask runs on the UI thread after doInBackground returns.
            ProgressDialog progressDialog;
            ArrayList<ContentValues> records;
            @Override
            protected void onPreExecute() {
                // Dialog errors are swallowed so a failure to show it does not stop the request.
                try {
                    if (showProgress) {
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setTitle("Connecting");
                        progressDialog.setMessage("Loading Salesman List...");  // Setting Message
                        progressDialog.setCancelable(false);
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();
                    }
                } catch (Exception e) {}
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    records = Http.fetchArray("cmd=smanlist");
                }
                catch (Exception e) {
                    // On failure records stays null and the callback still runs with null, so
                    // callers must handle that case.
                    Log.e("getSmanList", e.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                try {
                    // The callback runs before dismissal, and an exception from it is swallowed so
                    // the dialog is still dismissed.
                    if(runAfter != null) runAfter.run(records);
                }
                catch (Exception e){}
                try {
                    if (showProgress && progressDialog != null) progressDialog.dismiss();
                } catch (Exception e) {}
                super.onPostExecute(aVoid);
            }
        };
        asyn.execute();
    }

    /**
     * smanid and pwd go through String.valueOf, so a null reaches the server as the text null.
     */
    public static void checkSmanPwd(final String smanid, final String pwd, final Context context, final boolean showProgress, final CustomRunnable runAfter) {
        AsyncTask<Void, Void, Void> asyn = new AsyncTask<Void,Void,Void>() {
            ProgressDialog progressDialog;
            String response;
            @Override
            protected void onPreExecute() {
                try {
                    if (showProgress) {
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setTitle("Validating");
                        progressDialog.setMessage("Checking Login Details...");  // Setting Message
                        progressDialog.setCancelable(false);
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();
                    }
                } catch (Exception e) {}
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // parameters are encoded so that '&', '=' or '+' in them cannot alter the query
                    response = Http.fetchStr("cmd=smanvalidate&uid="+URLEncoder.encode(String.valueOf(smanid), "UTF-8")
                            +"&pwd="+URLEncoder.encode(String.valueOf(pwd), "UTF-8"));
                }
                catch (Exception e) {
                    Log.e("getSmanList", e.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                try {
                    // response is null when the request threw.
                    if(runAfter != null) runAfter.run(response);
                }
                catch (Exception e){}
                try {
                    if (showProgress && progressDialog != null) progressDialog.dismiss();
                } catch (Exception e) {}
                super.onPostExecute(aVoid);
            }
        };
        asyn.execute();
    }

    /**
     * Implementers must supply all three methods, including Runnable's no-argument run, though
     * these tasks call only the two typed overloads.
     */
    public interface CustomRunnable extends Runnable {
        public void run(ArrayList<ContentValues> records);
        public void run(String response);
    }
}
