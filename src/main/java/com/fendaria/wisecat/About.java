/*
 * Shows the app's name and version, and offers three actions: opening the administrator screen,
 * deleting the local database and finishing, and checking a server for a newer APK. The update
 * path is a chain: CheckForUpdates fetches a reply off the UI thread, finishCheck parses it and
 * asks the user, and UpdateApplication downloads the file under /sdcard/ and hands it to the
 * system installer. Both background tasks store their dialog in the shared progressDialog field
 * and dismiss it in onPostExecute before acting on the result.
 */
package com.fendaria.wisecat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class About extends ActivityEx {
	
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        
        try{
        	// Builds text like "Name v1.2 (12)" from the package label and BuildConfig; on any
        	// exception the stack trace is printed and the view keeps its layout text.
        	ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
    		
            ((TextView)findViewById(R.id.tvNameVersion)).setText(info.loadLabel(getPackageManager()).toString() + " v" + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
        } catch(Exception ex){
        	ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items added gives an empty options menu.
        return true;
    }
    
    public void onClick(View v) {
    	// Only these three view ids do anything; any other id falls through with no effect.
    	switch (v.getId()) {
        case R.id.btnAdmin: {
        	Intent intent = new Intent(About.this, Administrator.class);
            // The "login" extra is set to true for the Administrator screen; what it triggers is
            // decided there.
            intent.putExtra("login", true);
            startActivity(intent);
            
            break;
        }
        
        case R.id.btnUpdate:{
        	CheckForUpdates();
        	break;
        }
        
        case R.id.btnClearDataAndExit:{
        	new AlertDialog.Builder(context)
        	.setTitle("Confirm")
        	.setMessage("Are you sure to clear all data and start new? All pending orders and paymetns will be deleted.")
        	.setNegativeButton("Cancel", null)
        	.setPositiveButton("Delete", new DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try{
						// The path is read before close() so the file can still be found, and the
						// connection is closed before deleting so no open handle is left on the
						// file.
						File file = new File(Db.getPath());
						Db.close();
						// Clearing the flag lets later code know the database must be set up
						// again.
						DBInitialized=false;
						
						file.delete();
						
						// An activity that started this screen for a result receives code 404
						// after the data is deleted.
						setResult(404);
        		    	finish();
					} catch(Exception ex){
						ex.printStackTrace();
					}
				}
			})
        	.show();
        	break;
        }
        }
    }

    private void CheckForUpdates() {
    	NetMan netMan = new NetMan(this);
    	// With no connection the check returns silently, without showing any dialog.
    	if(!netMan.checkConnection()){
    		return;
    	}
    	
    	final AsyncTask<Void,Void,Void> thread =
	    		new AsyncTask<Void,Void,Void>() {
	    			
	    			// Stays empty if the request throws, which finishCheck treats as a failed
	    			// check.
	    			String data = "";
    		
    					@Override
    					protected void onPreExecute() {
    						progressDialog = new ProgressDialog(context);
    				    	progressDialog.setTitle("Update WiseCat");
    				    	progressDialog.setMessage("Checking for latest updates...");
    				        progressDialog.setCancelable(false);
    				        progressDialog.show();
    						
    						super.onPreExecute();
    					}
					
						@Override
					    protected Void doInBackground(Void... params) {
	    					try{
	    						String type = "&type=" + context.getPackageName();
	    						// Sends the installed version code and this package name, e.g.
	    						// "version=12&type=<package>", to check.php.
	    						data = Http.fetchUrl(NetMan.HTTP_URL_U + "check.php", "version=" + BuildConfig.VERSION_CODE + type);
	    						
	    						Log.d("CheckForUpdates", "Result:" + data);
	    					} catch (Exception ex){
	    						Log.d("CheckForUpdates", ex.toString());
	    					}
	    					
							return null;
						}
					    
						@Override
						protected void onPostExecute(Void result) {
							if(progressDialog != null){
								progressDialog.dismiss();
							}
							
							finishCheck(data);
							
							super.onPostExecute(result);
						}
					};
				
			thread.execute();
	}
    
    private void finishCheck(String data){
    	// A plain "FALSE" reply means no update, checked before splitting.
    	if (data.equalsIgnoreCase("FALSE")) {
    		showMessage("Update WiseCat",  "You are using the latest version of WiseCat.");
            return;
        }
    	
    	// The reply is fields joined by "_x_": [0] is "TRUE" when an update exists, [2] and [3] go
    	// into the message, [4] is the file path, [5] the size in bytes, and [6] the notes with
    	// "_l_" for line breaks.
    	String[] dataParts = data.split("_x_");
    	// No reply (a failed request gives "") or a reply of another form, e.g. an error page.
    	if (dataParts.length < 7) {
    		showMessage("Update WiseCat", "Could not check for updates. Please try again.");
    		return;
    	}

        final String filename = dataParts[4];
        // The size field must be a decimal integer; it is later used to scale the progress bar.
        final int filesize = Integer.parseInt(dataParts[5]);

        if (dataParts[0].equalsIgnoreCase("TRUE")) {
        	
        	AlertDialog.Builder ad = new AlertDialog.Builder(context);
        	ad.setCancelable(true);

            ad.setTitle("Update WiseCat");
            ad.setMessage("New Version found: " + dataParts[2] + ", " + dataParts[3] + "\n\n" +dataParts[6].replace("_l_", "\n"));

            ad.setNegativeButton("Cancel", null);

            ad.setPositiveButton("Update",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        UpdateApplication(filename, filesize);
                    }
                });

            ad.show();
        } else {
        	showMessage("Update WiseCat",  "You are using the latest version of WiseCat.");
        }
    }
    
    private void UpdateApplication(final String fileUrl, final int filesize) {

    	
    	final AsyncTask<Void,Integer,Integer> thread =
	    		new AsyncTask<Void,Integer,Integer>() {
					
    					String currentTitle = "";
    		
    					@Override
    					protected void onPreExecute() {
    						progressDialog = new ProgressDialog(context);
    				    	progressDialog.setTitle("Update WiseCat");
    				    	progressDialog.setMessage("Downloading Update.");
    				        progressDialog.setCancelable(false);
    				        progressDialog.setIndeterminate(false);
    				        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    				        progressDialog.setProgress(0);
    				        // An empty number format hides the default "n/max" text, because the
    				        // megabyte counts are put into the message instead.
    				        progressDialog.setProgressNumberFormat("");
                            // The bar counts in percent, so doInBackground publishes values scaled
                            // to 0–100.
                            progressDialog.setMax(100);
    				        progressDialog.show();
    						
    						super.onPreExecute();
    					}
    					
    					@Override
 					    protected void onProgressUpdate(Integer... params) {
    						// currentTitle is written on the background thread and read here on
    						// the UI thread after each publishProgress.
    						progressDialog.setMessage(currentTitle);
    						progressDialog.setProgress(params[0]);
 						
 						    super.onProgressUpdate(params);
 					    }
					
						@Override
					    protected Integer doInBackground(Void... params) {
	    					InputStream input = null;
	    					OutputStream output = null;
	    					try {
	    						Log.d("UpdateApplication", "URL: " +  NetMan.HTTP_URL_U + "/" + fileUrl);
	    						URL url = new URL( NetMan.HTTP_URL_U + "/" + fileUrl);
	    						URLConnection conn = url.openConnection();
	    						conn.connect();
	    						
	    						// For filesize 5242880 this reads "0MB/5.00MB".
	    						currentTitle = String.format("Downloading Update.\n0MB/%.2fMB", ((double)filesize)/(1024*1024));
	    						publishProgress(0);

	    						// Resolving the target before opening the stream means a rejected
	    						// name throws before any file is created.
	    						File target = getDownloadFile(fileUrl);
	    						if (target == null) {
	    							throw new IOException("Invalid file name: " + fileUrl);
	    						}

	    						input = new BufferedInputStream(url.openStream());
	    						output = new FileOutputStream(target);

	    						byte data[] = new byte[10240];
	    						long total = 0;
	    						int count;
	    						while ((count = input.read(data)) != -1) {
	    							total +=  count;
	    							currentTitle = String.format("Downloading Update.\n%.2fMB/%.2fMB", ((double)total)/(1024*1024), ((double)filesize)/(1024*1024));
	    							// total is a long, so total*100 does not overflow in int; with
	    							// filesize 5242880 and total 2621440 this publishes 50.
	    							publishProgress((int)((total*100)/filesize));

	    							output.write(data, 0, count);
	    						}
	    						output.flush();
	    						// 1 marks success; the catch falls through to null, which
	    						// onPostExecute reads as failure.
	    						return 1;
	    					} catch (Exception ex) {
	    						Log.d("UpdateApplication", ex.toString());
	    					} finally {
	    						// Both streams are closed on success and on failure; an
	    						// IOException while closing is ignored.
	    						try { if (output != null) output.close(); if (input != null) input.close(); } catch (IOException ex) {}
	    					}
	    					
							return null;
						}
					    
						@Override
						protected void onPostExecute(Integer result) {
							if(progressDialog != null){
								progressDialog.dismiss();
							}
							
							// The same name gives the same path that doInBackground wrote to, so
							// it is computed again here.
							File file = getDownloadFile(fileUrl);
							// A failed download (null) opens no install prompt on a missing or partial file.
							if (file == null || result == null) {
								if (result == null) showMessage("Update WiseCat", "Download failed. Please try again.");
								super.onPostExecute(result);
								return;
							}

							Uri uri = getUriForFile(context, file);

							Intent promptInstall = new Intent(Intent.ACTION_VIEW)
							        .setDataAndType(uri, "application/vnd.android.package-archive");
							promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// Lets the installer read the content URI returned on Android N and
							// later.
							promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

							context.startActivity(promptInstall);
							
							super.onPostExecute(result);
						}
					};
				
			thread.execute();	
    }
    
    private static File getDownloadFile(String name) {
        try {
            // The base is canonicalised too, so the prefix test compares real paths even if
            // /sdcard is a link.
            File base = new File("/sdcard/").getCanonicalFile();
            File resolved = new File(base, name).getCanonicalFile();
            // A name is accepted only if it resolves strictly inside the base; "apps/wc.apk"
            // passes, while "../x.apk" escapes the base and gives null.
            if (resolved.getPath().startsWith(base.getPath() + File.separator)) {
                // The returned file is built from the name as given, not from the canonical form
                // checked above.
                return new File("/sdcard/" + name);
            }
        } catch (IOException ex) {
            Log.d("UpdateApplication", ex.toString());
        }
        return null;
    }

    /**
     * From Android N on, a FileProvider content URI is used, whose authority must match a provider
     * declared as applicationId + ".provider"; earlier versions get a plain file URI.
     */
    public static Uri getUriForFile(Context context, File file) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                ? FileProvider.getUriForFile(context, BuildConfig.APPLICATION_ID + ".provider", file)
                : Uri.fromFile(file);
    }
}
