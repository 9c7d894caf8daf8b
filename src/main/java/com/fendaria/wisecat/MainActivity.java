/*
 * Acts as the home screen: it greets the salesman named in the intent, shows the routes stored for
 * sDate and launches the feature screens from buttons and the menu. onCreate and onResume both
 * turn the route rows into one comma-separated line, and onCreate also writes sTime into
 * run_dates.run_last. Logout is refused while dataExistsToUpload finds rows not yet exported;
 * otherwise every sman row is marked 'O' and Login is opened.
 */
package com.fendaria.wisecat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class MainActivity extends ActivityEx {
    public static Context context;
    public static boolean runComplete;
    TextView tvWelcome,tvRouteInfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context=this;
        tvWelcome=(TextView)findViewById(R.id.tvWelcome);
        tvWelcome.setText("Hi "+getIntent().getStringExtra("userName"));
        tvRouteInfo=(TextView)findViewById(R.id.tvRouteInfo);
        tvRouteInfo.setText("");
        // This first query only decides whether any route exists; the group_concat query below
        // builds the text.
        Cursor cRoute=query("SELECT route FROM route WHERE rdate='"+sDate+"'",false);
        if(cRoute.getCount()==0){
            tvRouteInfo.setText("No Route Data...");
        }else{
            // group_concat collapses all routes for the day into a single row joined by comma and
            // space, such as A, B.
            cRoute=query("SELECT group_concat(route,', ') FROM route WHERE rdate='"+sDate+"' ORDER BY route",false);
            cRoute.moveToFirst();
            tvRouteInfo.setText(cRoute.getString(0));
            // run_last is written only here, in onCreate, and only when the day has routes.
            query("UPDATE run_dates SET run_last='"+sTime+"' WHERE run_date='"+sDate+"'",true);
        }
    }

    @Override
    protected void onResume() {
        // Repeats the route lookup so the line reflects changes made by screens opened from here;
        // any error is swallowed and super.onResume still runs.
        try{
            Cursor cRoute=query("SELECT route FROM route WHERE rdate='"+sDate+"'",false);
            if(cRoute.getCount()==0){
                tvRouteInfo.setText("No Route Data...");
            }else{
                cRoute=query("SELECT group_concat(route,', ') FROM route WHERE rdate='"+sDate+"' ORDER BY route",false);
                cRoute.moveToFirst();
                tvRouteInfo.setText(cRoute.getString(0));
            }
        }catch(Exception e){}
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_logout) {
            // Logout stays blocked until the pending orders, payments and salesman log are
            // exported.
            if(dataExistsToUpload()){
                ToastIt("Please Export data before logout...!");
                return true;
            }
            // login 'O' makes Login prefill the name instead of skipping straight to this screen.
            query("UPDATE sman SET login='O'",true);
            startActivity(new Intent(MainActivity.this,Login.class));
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onClick(View view){
        switch (view.getId()){
            case R.id.btnCustomers:
                startActivity(CustomerList.class,1,null);
                break;
            case R.id.btnOrder:
                startActivity(Orders.class,5,null);
                break;
            case R.id.btnPayment:
                startActivity(Payment.class,3,null);
                break;
            case R.id.btnExport:
                // Export and import open the same ImportExport screen and differ only in the mode
                // extra.
                Bundle ord=new Bundle();
                ord.putString("mode","export");
                startActivity(ImportExport.class,6,ord);
                break;
            case R.id.btnImport:
                Bundle ord1=new Bundle();
                ord1.putString("mode","import");
                startActivity(ImportExport.class,6,ord1);
                break;
            case R.id.btnImportStock:
                startActivity(ImportStock.class,6,null);
                break;
            case R.id.btnExit:
                finish();
                break;
            case R.id.btnPOC:
                startActivity(OrderAndCollection.class,8,null);
                break;
            case R.id.btnSummary:
                startActivity(Summary.class,7,null);
                break;
            case R.id.btnIQC:
                startActivity(ItemWiseSummary.class,9,null);
                break;
            case R.id.btnStockList:
                startActivity(StockList.class,1,null);
                break;
            case R.id.btnProblems:
                startActivity(CustomerProblemsList.class,10,null);
                break;
            default:
                break;
        }
    }
    /**
     * Extras are copied in only when a bundle is given; the screen is always started for result
     * with n as the request code.
     */
    public void startActivity(Class<?> c, int n, Bundle b){
        Intent it=new Intent(this,c);
        if(b!=null){
            it.putExtras(b);
        }
        startActivityForResult(it,n);
    }

    /**
     * Pending means estatus 'P', NULL or empty. has only ever turns true. An error in the order or
     * payment query returns the value of has so far without checking the later tables, while an
     * error in the sman_log query is only printed.
     */
    private boolean dataExistsToUpload(){
        boolean has=false;
        Cursor c=null;
        try{
            c=Db.rawQuery("SELECT * FROM order_master WHERE estatus='P' OR estatus IS NULL OR estatus=''",null);
            has=c!=null&&c.getCount()>0;
        }catch(Exception e){e.printStackTrace();return has;}finally{
            if(c!=null){c.close();}
        }
        try{
            // distinct does not change the outcome, since only whether any row exists is used.
            c=Db.rawQuery("SELECT distinct pid FROM payment_master WHERE estatus='P' OR estatus IS NULL OR estatus=''",null);
            has=has||(c!=null&&c.getCount()>0);
        }catch(Exception e){e.printStackTrace();return has;}finally{
            if(c!=null){c.close();}
        }
        try{
            c=Db.rawQuery("SELECT * FROM sman_log WHERE estatus='P' OR estatus IS NULL OR estatus=''",null);
            has=has||(c!=null&&c.getCount()>0);
        }catch(Exception e){e.printStackTrace();}finally{
            if(c!=null){c.close();}
        }
        return has;
    }
}
