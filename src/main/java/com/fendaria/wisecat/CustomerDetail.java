/*
 * Shows one customer's details, loaded by the cus_id extra, and offers actions on them: phone, SMS
 * and mail intents, map directions, and order, payment, ledger, outstanding and OTP screens, each
 * given the customer's id, name and phone. Updating the location asks for confirmation, obtains
 * permission and a fix, stores it in pos_lat and pos_lng, and hands it to ExportLatLng.
 * ExportLatLng posts it to the server off the main thread and writes it to the local customer
 * table only on success. onActivityResult reads the local otp table to decide whether the visit
 * button stays enabled.
 */
package com.fendaria.wisecat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bangalorecomputers.location.LocationTracker;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CustomerDetail extends ActivityEx {
    TextView tvName, tvAdrs1,tvAdrs2,tvAdrs3, tvPhone, tvEmail, tvCreditPeriod, tvCreditLimit, tvRoute;
    ImageView imgMoreLess, img01, img02, img03;
    Button btnVisited;

    int cus_id;
    /**
     * 0,0 is treated as no saved location when the map request is built.
     */
    double pos_lat=0, pos_lng=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customer_detail);

        // A missing extra gives 0.
        cus_id=getIntent().getIntExtra("cus_id", 0);

        tvName=findViewById(R.id.tvName);
        tvAdrs1=findViewById(R.id.tvAdrs1);
        tvAdrs2=findViewById(R.id.tvAdrs2);
        tvAdrs3=findViewById(R.id.tvAdrs3);
        tvPhone=findViewById(R.id.tvPhone);
        tvEmail=findViewById(R.id.tvEmail);
        tvCreditPeriod=findViewById(R.id.tvCreditPeriod);
        tvCreditLimit=findViewById(R.id.tvCreditLimit);
        tvRoute=findViewById(R.id.tvRoute);
        imgMoreLess = findViewById(R.id.imgMoreLess);
        img01 = findViewById(R.id.img01);
        img02 = findViewById(R.id.img02);
        img03 = findViewById(R.id.img03);

        // Address lines and the three images start hidden; onShowMoreLess toggles them together,
        // testing img01 alone to pick the direction.
        img01.setVisibility(View.GONE);img02.setVisibility(View.GONE);img03.setVisibility(View.GONE);tvAdrs1.setVisibility(View.GONE);tvAdrs2.setVisibility(View.GONE);tvAdrs3.setVisibility(View.GONE);


        Bundle customer=CustomerInfo(cus_id,false);
        tvName.setText(customer.getString("name"));
        tvAdrs1.setText(customer.getString("address1"));
        tvAdrs2.setText(customer.getString("address2"));
        tvAdrs3.setText(customer.getString("address3"));
        tvPhone.setText(customer.getString("phone_number"));
        tvEmail.setText(customer.getString("emailid"));
        tvCreditPeriod.setText(customer.getString("creditperiod"));
        tvCreditLimit.setText(getResources().getString(R.string.rs) + ff(customer.getString("outstandamt")));
        tvRoute.setText(customer.getString("rdate") + ", " + customer.getString("route"));

        pos_lat = customer.getDouble("pos_lat");
        pos_lng = customer.getDouble("pos_lng");

        btnVisited=findViewById(R.id.btnVisited);
        // Called directly with dummy arguments to set the visit button's state from the otp table;
        // the method ignores its arguments.
        onActivityResult(0,0,null);
    }


    public void imgCallClick(View v){
        try {
            // ACTION_CALL dials straight away and needs the CALL_PHONE permission; a refusal or a
            // missing handler lands in the catch and shows a toast.
            Uri intentUri = Uri.parse("tel:" + tvPhone.getText());
            Intent intent = new Intent(Intent.ACTION_CALL, intentUri);
            startActivity(intent);
        }catch(Exception ex){
            ToastIt("Your call has failed...");
        }
    }
    public void imgMsgClick(View v){
        try {
            Uri intentUri = Uri.parse("smsto:" + tvPhone.getText());
            Intent intent = new Intent(Intent.ACTION_SENDTO, intentUri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }catch(Exception ex){
            ToastIt("Your SMS has failed...");
        }
    }
    public void imgEmailClick(View v){
        try {
            Uri intentUri = Uri.parse("mailto:" + tvEmail.getText());
            Intent intent = new Intent(Intent.ACTION_SENDTO, intentUri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }catch(Exception ex){
            ToastIt("Your Mail has failed...");
        }
    }
    public void onShowMoreLess(View v) {
        if (img01.getVisibility() == View.GONE) {
            img01.setVisibility(View.VISIBLE);img02.setVisibility(View.VISIBLE);img03.setVisibility(View.VISIBLE);tvAdrs1.setVisibility(View.VISIBLE);tvAdrs2.setVisibility(View.VISIBLE);tvAdrs3.setVisibility(View.VISIBLE);imgMoreLess.setRotation(180);
        } else {
            img01.setVisibility(View.GONE);img02.setVisibility(View.GONE);img03.setVisibility(View.GONE);tvAdrs1.setVisibility(View.GONE);tvAdrs2.setVisibility(View.GONE);tvAdrs3.setVisibility(View.GONE);imgMoreLess.setRotation(0);
        }
    }

    public void btnOSClick(View v){
        Intent intent = new Intent(getBaseContext(),PartyOS.class);
        intent.putExtra("cus_id",cus_id);
        intent.putExtra("cus_name",tvName.getText().toString());
        intent.putExtra("cus_phone",tvPhone.getText().toString());
        startActivity(intent);
    }

    public void btnStockListClick(View v){
        Intent intent = new Intent(getBaseContext(),StockList.class);startActivity(intent);
    }
    public void btnOrderClick(View v){
        Intent intent = new Intent(getBaseContext(),OrderEntry.class);
        intent.putExtra("cus_id",cus_id);
        intent.putExtra("cus_name",tvName.getText().toString());
        intent.putExtra("cus_phone",tvPhone.getText().toString());
        startActivity(intent);
    }
    public void btnCollectionClick(View v){
        Intent intent = new Intent(getBaseContext(),PaymentEntry.class);
        intent.putExtra("cus_id",cus_id);
        intent.putExtra("cus_name",tvName.getText().toString());
        intent.putExtra("cus_phone",tvPhone.getText().toString());
        startActivity(intent);
    }
    public void btnLedgerClick(View v){
        Intent intent = new Intent(getBaseContext(),Ledger.class);
        intent.putExtra("cus_id",cus_id);
        intent.putExtra("cus_name",tvName.getText().toString());
        intent.putExtra("cus_phone",tvPhone.getText().toString());
        startActivity(intent);
    }

    public void btnDirectionClick(View v) {
        Intent intent;
        String name = tvName.getText().toString();
        Uri intentUri;
        // With no saved coordinates the map app searches by customer name; otherwise a query such
        // as 12.9,77.6(Shop) pins the point with the name as its label.
        if (pos_lat == 0 && pos_lng == 0) {
            intentUri = Uri.parse("geo:0,0?q=" + Uri.encode(name));
        } else {
            intentUri = Uri.parse("geo:0,0?q=" + pos_lat + "," + pos_lng + "(" + Uri.encode(name) + ")");
        }
        intent = new Intent(Intent.ACTION_VIEW, intentUri);
        // Tries the full maps app first, then the lite one; if neither is installed nothing
        // happens and no message is shown.
        intent.setPackage("com.google.android.apps.maps");
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            startActivity(intent);
        } else {
            intent.setPackage("com.google.android.apps.mapslite");
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }

    public void btnUpdateLocationClick(View v) {
        try {
            // Nothing changes until the user confirms; Cancel only closes the dialog.
            new AlertDialog.Builder(this)
                    .setTitle("Confirm!")
                    .setMessage("Are you sure to update the party location to this device location?")
                    .setPositiveButton("Update", (dialog, which) -> updateLocation())
                    .setNegativeButton("Cancel", null)
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void updateLocation() {
        try {
            LocationTracker locationTracker = new LocationTracker(this, null);
            // Without permission it asks and returns; the callback re-enters only if permission
            // was granted, so a refusal ends the flow.
            if (!locationTracker.hasPermission()) {
                PermissionManager.getInstance(this).set(permitted -> {
                    if(locationTracker.hasPermission()) {
                        updateLocation();
                    }
                }).request(PermissionManager.PERMISSION_LOCATION);
                return;
            }
            // Returns before any dialog when enabled(true) reports false.
            if (!locationTracker.enabled(true)) return;
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage("Getting current location");
            dialog.show();
            LocationTracker.quickRequest(context, new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    try {
                        dialog.dismiss();
                        // Any exception while reading the fix or starting the upload is caught and
                        // toasted; pos_lat and pos_lng are set before the upload, so this screen
                        // keeps the new point even if the server rejects it.
                        Location best_loc = LocationTracker.getBestLocation(locationResult);
                        pos_lat=best_loc.getLatitude();
                        pos_lng=best_loc.getLongitude();
                        exportData();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastIt("Location not found. Please try again...!");
                    }
                    super.onLocationResult(locationResult);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void btnVisitedClick(View v)
    {
        Intent intent = new Intent(getBaseContext(), OTPValidation.class);
        intent.putExtra("cus_id",cus_id);
        intent.putExtra("cus_name",tvName.getText().toString());
        intent.putExtra("cus_phone",tvPhone.getText().toString());
        startActivityForResult(intent,1);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an otp row for this customer and today's sDate with status S, in either case,
        // disables the button; no row or any other status leaves it enabled. Also runs after
        // OTPValidation returns, whatever its result.
        Cursor csrOTP=query("SELECT otpstatus FROM otp WHERE pid='" + cus_id + "' AND otp_date='" + sDate + "'",false);
        boolean bEnabled=true;
        if(csrOTP.moveToFirst()){
            if(csrOTP.getString(0).equalsIgnoreCase("S")){
                bEnabled=false;
            }
        }
        csrOTP.close();
        btnVisited.setEnabled(bEnabled);
        btnVisited.setText(bEnabled?"Verify Visit":"Visit Verified");
    }

    public void exportData() {
        // Without a connection the update is dropped silently, and the new point stays only in
        // this screen's fields.
        if (!new NetMan(this).checkConnection()) {
            return;
        }
        new ExportLatLng(this, cus_id, pos_lat, pos_lng).run();
    }

    /**
     * Static, holding the screen only weakly, so the running task does not keep a closed activity
     * alive; the id and coordinates are copied at construction, so later edits to the screen's
     * fields do not affect this upload.
     */
    public static class ExportLatLng extends AsyncTask<Void, Integer, Boolean> {
        final WeakReference<CustomerDetail> context;
        ProgressDialog progressDialog;
        String currentTitle = "";

        final int cus_id;
        final double pos_lat;
        final double pos_lng;

        public ExportLatLng(CustomerDetail activity, int cus_id, double pos_lat, double pos_lng) {
            this.context = new WeakReference<>(activity);
            this.cus_id = cus_id;
            this.pos_lat = pos_lat;
            this.pos_lng = pos_lng;
        }

        public void run() {
            // A dedicated single-thread executor keeps this upload from queuing behind tasks on
            // AsyncTask's default executor.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executeOnExecutor(executor);
            // The task runs on; its thread ends after it.
            executor.shutdown();
        }

        @Override
        protected void onPreExecute() {
            // The screen is still alive here, since onPreExecute runs on the calling thread inside
            // executeOnExecutor.
            progressDialog = new ProgressDialog(context.get());
            progressDialog.setTitle("Location Update");
            progressDialog.setMessage("Please wait.");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            // With max 1 and the single publishProgress(1) later, the bar is either empty or full.
            progressDialog.setMax(1);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setMessage(currentTitle);
            progressDialog.setProgress(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                currentTitle = "Updating location";
                progressDialog.setMax(1);
                publishProgress(1);

                // server sync begins from here
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                // cmd selects the server operation; accode carries the local customer id.
                nameValuePairs.add(new BasicNameValuePair("cmd", "save_location"));
                nameValuePairs.add(new BasicNameValuePair("accode", "" + cus_id));
                nameValuePairs.add(new BasicNameValuePair("pos_lat", "" + pos_lat));
                nameValuePairs.add(new BasicNameValuePair("pos_lng", "" + pos_lng));

                String response = Http.submitData(nameValuePairs);
                // Only a reply equal to success, ignoring case, updates the local customer row;
                // any other reply is logged and counts as failure.
                if (response.equalsIgnoreCase("success")) {
                    Db.execSQL("UPDATE customer SET pos_lat='" + pos_lat + "', pos_lng='" + pos_lng + "' WHERE id='" + cus_id + "'");
                    return true;
                } else {
                    Log.d("doInBackground", "Error from Server: " + response);
                    return false;
                }
            } catch (Exception ex) {
                // Network or database errors become a false result, so onPostExecute shows the
                // failure toast.
                Log.d("doInBackground", ex.toString());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // The screen may be gone by now: then there is no one to tell.
            CustomerDetail activity = context.get();
            if(activity!=null) {
                if(result)activity.ToastIt("Location Updated...!");
                else activity.ToastIt("Updation failed. Please try again...!");
            }
            super.onPostExecute(result);
        }
    }

}
