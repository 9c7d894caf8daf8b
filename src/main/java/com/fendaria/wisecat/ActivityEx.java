/*
 * Base activity that the app's screens extend, setting up shared storage, the local SQLite
 * database, cached settings, server URLs and the message-queue service before each screen does its
 * own work. onCreate builds the directory paths, optionally asks for runtime permissions, and then
 * calls initialize, which creates directories, opens and migrates the database, loads the settings
 * table into a static Bundle and reads URLs from it. Db, SettingsData and the directory paths are
 * static, so every subclass instance shares one connection and one settings cache per process. The
 * remaining helpers run SQL, assemble customer summaries, format numbers, build LIKE filters and
 * queue outgoing messages.
 */
package com.fendaria.wisecat;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Locale;


public class ActivityEx extends AppCompatActivity
{
    /**
     * Date and time stamps captured once in initialize; sDate is zero-padded as yyyy-MM-dd, while
     * sTime is not padded, so 9:05:07 is stored as 9:5:7.
     */
    public String sDate, sTime;
    public static String DB_NAME="wisecat.data";
    public static String PROGRAM_DIR;
    public static String DATA_DIR;
    public static String DIR_SEPARATOR = "/";
    /**
     * In-memory copy of the settings table, rebuilt by initSettings; getSetting reads only from
     * here, never from the database.
     */
    public static Bundle SettingsData;
    /**
     * Single connection shared by all subclasses; it stays null until initializeDatabase has run
     * at least once in the process.
     */
    public static SQLiteDatabase Db;
    /**
     * Process-wide guard so the schema creation, seed inserts and migrations run only once, even
     * though every activity calls initialize.
     */
    public static boolean DBInitialized = false;
    public Context context;
    public static final int REQ_FIRMS=100;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The separator is appended twice, so the path reads as external storage, then //, then
        // the package name.
        PROGRAM_DIR = Environment.getExternalStorageDirectory() + DIR_SEPARATOR + DIR_SEPARATOR + getPackageName();
        DATA_DIR = PROGRAM_DIR + DIR_SEPARATOR + "Data";
        // Appends " - " and the firm code to the title only when NetMan.firmCode is non-empty.
        setTitle(getTitle()+(!NetMan.firmCode.equalsIgnoreCase("")?" - "+NetMan.firmCode:""));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Kept for helpers and callbacks that need a Context reference.
        context = this;
        //Android M Permission - By User
        if(getClass().equals(Login.class) && !PermissionManager.hasSelfPermission(this,PermissionManager.PERMISSIONS_ALL))
            PermissionManager.getInstance(this).set(result -> {
                // Runs once the permission result arrives; it re-checks rather than trusting the
                // result, initializing when all permissions are granted and closing the screen
                // otherwise.
                if(PermissionManager.hasSelfPermission(this,PermissionManager.PERMISSIONS_ALL))
                    initialize();
                else finish();

            }).request(PermissionManager.PERMISSIONS_ALL);
        else initialize();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarding is required, because the callback registered in onCreate is invoked from
        // PermissionManager's handling; errors there are logged so the superclass still receives
        // the result.
        try {PermissionManager.getInstance(this).onRequestPermissionsResult(requestCode, permissions, grantResults);}catch(Exception ex){ex.printStackTrace();}
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void initialize()
    {
        try
        {
            // The order matters: the directories must exist before the database opens, and the
            // database and settings cache must be loaded before initializeURL reads URLs through
            // getSetting.
            Calendar c= Calendar.getInstance();
            sDate = c.get(Calendar.YEAR)+"-"+String.format(Locale.getDefault(),"%02d",(c.get(Calendar.MONTH)+1))+"-"+String.format(Locale.getDefault(),"%02d",c.get(Calendar.DAY_OF_MONTH));
            sTime = c.get(Calendar.HOUR_OF_DAY)+":"+c.get(Calendar.MINUTE)+":"+c.get(Calendar.SECOND);
            createSubDirs();
            initializeDatabase();
            initializeURL();
            // Flags a local or private-network server whenever the external URL contains localhost
            // or 192.168.
            NetMan.blockCheck = NetMan.HTTP_URL_E.contains("localhost")||NetMan.HTTP_URL_E.contains("192.168.");
            // Starts the queue service only when no running service has its class name, so
            // repeated screen creation does not issue extra start calls.
            try {  if (!isMyServiceRunning(Service_MessageQueue.class)) startService(new Intent(getBaseContext(), Service_MessageQueue.class)); } catch (Exception ex) {ex.printStackTrace();}
            // Raising this static flag asks the service to look at the queue on its next pass.
            Service_MessageQueue.Process_SMS_Queue=true;
        }
        catch(Exception ex) {ex.printStackTrace();}
    }

    /**
     * Creates the program directory first and then the data directory inside it; returns false at
     * the first one that cannot be created.
     */
    public static boolean createSubDirs(){if(!createSubDir(PROGRAM_DIR))return false;if(!createSubDir(DATA_DIR))return false;return true;}
    public static boolean createSubDir(String dir){
        try{
            File fPath = new File(dir);
            // mkdir makes only the last path component, which is why the parent PROGRAM_DIR is
            // always created before DATA_DIR; an existing path counts as success.
            if(!fPath.exists())return fPath.mkdir();
            else return true;
        }catch(Exception ex){Log.d("No Write Permission",ex.toString());return false;}
    }
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE places no limit on how many running services are checked.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))return true;}
        return false;}

    @SuppressLint("Range")
    private void initializeDatabase()
    {
        // The flag is set before the database opens, so a failure further down is not retried in
        // the same process.
        if(DBInitialized)return;

        DBInitialized=true;
        Db =  createDatabase(this);

        query("CREATE TABLE IF NOT EXISTS sman(id integer PRIMARY KEY ,name varchar(50),pwd VARCHAR(32),login VARCHAR(1))",true);
        query("CREATE TABLE IF NOT EXISTS run_dates(id integer PRIMARY KEY AUTOINCREMENT,run_date date,run_start time,run_last time)",true);
        query("CREATE TABLE IF NOT EXISTS para(id integer PRIMARY KEY AUTOINCREMENT,ptype VARCHAR(4),pcode VARCHAR(4), description VARCHAR(50))",true);
        query("CREATE TABLE IF NOT EXISTS route(id integer PRIMARY KEY AUTOINCREMENT,route VARCHAR(50),rdate date)",true);
        query("CREATE TABLE IF NOT EXISTS pline(id integer PRIMARY KEY AUTOINCREMENT,pline VARCHAR(4),description VARCHAR)",true);
        query("CREATE TABLE IF NOT EXISTS customer(cid integer PRIMARY KEY AUTOINCREMENT,id integer,name VARCHAR,address1 VARCHAR,address2 VARCHAR,address3 VARCHAR,phone_number VARCHAR,emailid VARCHAR,rdate date,creditperiod integer,outstandamt float,pos_lat DOUBLE,pos_lng DOUBLE)",true);
        query("CREATE TABLE IF NOT EXISTS item(id integer PRIMARY KEY AUTOINCREMENT,item VARCHAR,item_desc VARCHAR,pline VARCHAR,stock integer, rate float,tax float)",true);
        query("CREATE TABLE IF NOT EXISTS outstandings(id integer PRIMARY KEY ,pid integer, billno VARCHAR, bill_date date,net float,paid float)",true);
        query("CREATE TABLE IF NOT EXISTS order_master(id integer PRIMARY KEY AUTOINCREMENT, pid integer,order_date date,estatus VARCHAR(1),pname VARCHAR)",true);
        query("CREATE TABLE IF NOT EXISTS order_dtls(id integer PRIMARY KEY AUTOINCREMENT, oid integer, iid integer, qty integer,rate float,iname VARCHAR)",true);
        query("CREATE TABLE IF NOT EXISTS payment_master(id integer PRIMARY KEY AUTOINCREMENT,pid integer,pay_date date,ptype VARCHAR,cq_no VARCHAR,bank VARCHAR,cq_date date,estatus VARCHAR(1),pay_remark TEXT,pname VARCHAR)",true);
        query("CREATE TABLE IF NOT EXISTS payment_dtls(id integer PRIMARY KEY AUTOINCREMENT,payid integer,billid integer,amt float)",true);
        query("CREATE TABLE IF NOT EXISTS otp(id integer PRIMARY KEY AUTOINCREMENT,pid integer,otp_date date,otp integer,otpstatus VARCHAR(1),estatus VARCHAR(1))",true);
        query("CREATE TABLE IF NOT EXISTS ledger(slno integer PRIMARY KEY,accode integer,voucherno VARCHAR(20),doc_dat VARCHAR(20),desc text,cr VARCHAR(20),dr VARCHAR(20),balance VARCHAR(20))",true);
        query("CREATE TABLE IF NOT EXISTS item_history(sl integer PRIMARY KEY,pcod integer,icod integer,doc_dat datetime,qty float,rate float)",true);
        query("CREATE TABLE IF NOT EXISTS settings(sname VARCHAR(20) PRIMARY KEY, svalue TEXT)",true);
        query("CREATE TABLE IF NOT EXISTS sman_log(ID integer NOT NULL PRIMARY KEY AUTOINCREMENT,DTIME DATETIME DEFAULT NULL,MSG TEXT,PCATG CHAR(4) DEFAULT NULL,CUS_ID integer(11) DEFAULT NULL,STS CHAR(4) DEFAULT NULL,REMARK TEXT,estatus VARCHAR(1))",true);
        query("CREATE TABLE IF NOT EXISTS sms_q(id integer NOT NULL PRIMARY KEY AUTOINCREMENT,msg_to CHAR(20),msg TEXT,msg_from CHAR(1),fromid INTEGER,msg_status CHAR(1))",true);
        query("CREATE TABLE IF NOT EXISTS firms(ID integer NOT NULL PRIMARY KEY AUTOINCREMENT,FIRM CHAR(4) DEFAULT NULL,NAME CHAR(20) DEFAULT NULL,ACTIVE VARCHAR(1))",true);
        // These seed rows reuse fixed IDs; from the second launch onward the primary key
        // conflicts, and Q logs the error instead of throwing, which leaves the existing rows
        // untouched.
        Q("INSERT INTO firms(ID,FIRM,NAME,ACTIVE)VALUES(1,'BSK','Sample Motors - BSK', 'F')");
        Q("INSERT INTO firms(ID,FIRM,NAME,ACTIVE)VALUES(2,'JCRD','Sample Motors - JCRD', 'F')");
        Q("INSERT INTO firms(ID,FIRM,NAME,ACTIVE)VALUES(3,'ATOZ','Test Data - Demo', 'F')");
        Q("INSERT INTO firms(ID,FIRM,NAME,ACTIVE)VALUES(4,'SMYA','Example Marketing', 'F')");

        // Migrations run after the CREATE statements, so older databases gain the newer columns
        // that fresh ones already have.
        fixDB();

        initSettings();
    }

    public static SQLiteDatabase createDatabase(Context ctx)
    {
        // A copy of the older private database is attempted first, so the external path below
        // opens existing data instead of an empty file.
        moveDatabaseToLocalStorage(ctx);
        SQLiteDatabase db = null;
        File sdCard = Environment.getExternalStorageDirectory();
        // The external path is used only when storage is writable and both directories exist; any
        // other case leaves db null.
        if (sdCard.canWrite()) {
            if (createSubDir(PROGRAM_DIR)) if (createSubDir(DATA_DIR)) db = ctx.openOrCreateDatabase(DATA_DIR + DIR_SEPARATOR + DB_NAME, Context.MODE_PRIVATE, null);
        }
        else Log.d("createDatabase: " + DB_NAME, "No Write Permission at " + sdCard);
        if (db == null) {
            Log.d("createDatabase: " + DB_NAME, "Creating DB Locally...!!!");
            // Fallback: a database in app-private storage under the same file name.
            db = ctx.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
        }
        return db;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static void moveDatabaseToLocalStorage(Context ctx){
        try {
            // Nothing is copied when the directories cannot be created, or when the external
            // database already exists, so earlier data is never overwritten.
            if (!createSubDir(PROGRAM_DIR) || !createSubDir(DATA_DIR)) return;
            File fSrc;
            File fDest = new File(DATA_DIR + DIR_SEPARATOR + DB_NAME);
            if (fDest.exists() && fDest.isFile()) return;
            // The private database named data is opened, which creates it when absent, only to
            // learn its file path; it is closed before its bytes are copied.
            SQLiteDatabase dbTemp = ctx.openOrCreateDatabase("data", Context.MODE_PRIVATE, null);
            String dbpath = dbTemp.getPath();
            fSrc = new File(dbpath);
            dbTemp.close();
            if (fSrc.exists()) {
                FileChannel src = new FileInputStream(fSrc).getChannel();
                FileChannel dst = new FileOutputStream(fDest).getChannel();
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
            }
            // The rollback journal is copied alongside the main file so that it ends up in the
            // same directory.
            fSrc = new File(dbpath + "-journal");
            fDest = new File(DATA_DIR + DIR_SEPARATOR + DB_NAME + "-journal");
            if (fSrc.exists()) {
                FileChannel src = new FileInputStream(fSrc).getChannel();
                FileChannel dst = new FileOutputStream(fDest).getChannel();
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
            }
        } catch (Exception ex){Log.e("moveDBToLS", ex.toString());}
    }

    public void initializeURL(){
        // The three URLs are taken from settings only after the firm has been confirmed; until
        // then the current NetMan values stay unchanged, and a missing setting yields an empty
        // string.
        if(NetMan.firmConfirmed){
            NetMan.HTTP_URL_I = getSetting("HTTP_URL_I");
            NetMan.HTTP_URL_E = getSetting("HTTP_URL_E");
            NetMan.HTTP_URL_U = getSetting("HTTP_URL_U");
        }
    }

    /**
     * Runs a statement and logs any error instead of throwing, so a caller can issue a batch where
     * individual statements are expected to fail.
     */
    public void Q(String q){try{Db.execSQL(q);}catch(Exception ex){Log.d("queryNoToast",ex.toString());}}

    public void fixDB()//THIS TO MAKE SURE TABLES ARE FIXED IF ANY CHANGE
    {
        try
        {
            // Each ALTER is issued separately through Q, so one that fails because its column
            // already exists does not prevent the rest from running.
            Q("ALTER TABLE payment_master ADD COLUMN pay_remark TEXT");
            Q("ALTER TABLE payment_master ADD COLUMN doc_no INTEGER");
            Q("ALTER TABLE order_master ADD COLUMN doc_no INTEGER");
            Q("ALTER TABLE outstandings ADD COLUMN doc_no INTEGER");
            Q("ALTER TABLE outstandings ADD COLUMN doc_typ VARCHAR(2)");
            Q("ALTER TABLE outstandings ADD COLUMN firm VARCHAR(4)");
            Q("ALTER TABLE otp ADD COLUMN estatus VARHCAR(1)");
            // Rows that existed before the estatus column was added are given 'P' so that they are
            // not left null.
            Q("UPDATE otp SET estatus='P' WHERE estatus IS NULL");
            Q("ALTER TABLE order_dtls ADD COLUMN ordr_disc CHAR(4)");
            Q("ALTER TABLE order_dtls ADD COLUMN item_remarks TEXT");
            // Queue entries that have no recipient are removed on every first initialization.
            Q("DELETE FROM sms_q WHERE msg_to='' OR msg_to IS NULL");
            Q("ALTER TABLE customer ADD COLUMN rid INTEGER");
            Q("ALTER TABLE customer ADD COLUMN pos_lat DOUBLE");
            Q("ALTER TABLE customer ADD COLUMN pos_lng DOUBLE");

        }catch(Exception ex){Log.d("fixDB",ex.toString());}
    }

    @SuppressLint("Range")
    public void initSettings(){
        SettingsData = new Bundle();
        // If this query fails, query shows a toast and returns null rather than a Cursor.
        Cursor cSettings = query("SELECT sname,svalue FROM settings",false);
        if(cSettings.getCount()>0){
            while(cSettings.moveToNext()){
                // Column 0 is the setting name and column 1 its value; all values are stored as
                // strings.
                SettingsData.putString(cSettings.getString(0),cSettings.getString(1));
            }
        }
        cSettings.close();
    }

    public void setSetting(String sName,String sValue){
        // Delete followed by insert works as an upsert on the sname key; String.valueOf turns a
        // null argument into the text "null".
        try{Db.execSQL("DELETE FROM settings WHERE sname=?",new Object[]{String.valueOf(sName)});}catch(Exception ex){ToastIt(ex.toString());}
        try{Db.execSQL("INSERT INTO settings(sname,svalue)VALUES(?,?)",new Object[]{String.valueOf(sName),String.valueOf(sValue)});}catch(Exception ex){ToastIt(ex.toString());}
        // Reloads the whole cache so that getSetting sees the new value at once.
        initSettings();
    }

    @SuppressLint("Range")
    public String getSetting(String sName)
    {
        // A missing key gives an empty string, not null, so callers can compare the result without
        // a null check.
        if(SettingsData.containsKey(sName))
            return SettingsData.getString(sName);
        else return "";
    }

    //USAGE: query("SQL Statement",true) executes without a result, query("SQL Statement",false) returns a Cursor
    @SuppressLint("Range")
    public Cursor query(String sql, boolean execMode)
    {
        Cursor c = null;
        try
        {
            // With execMode set the method always returns null; otherwise it returns a Cursor that
            // the caller must close, or null if the SQL failed, with the error shown as a toast.
            if(execMode)
                Db.execSQL(sql);
            else c = Db.rawQuery(sql, null);
        }catch (Exception ex){ToastIt(ex.toString());}
        return c;
    }

    public void insertSMSQ(String msg_to,String msg,String msg_from,int desID,String status)
    {
        ContentValues cv = new ContentValues();
        cv.put("msg_to",msg_to);
        cv.put("msg",msg);
        cv.put("msg_from",msg_from);
        cv.put("fromid",desID);
        cv.put("msg_status",status);
        // The second argument names id as the null-column hack; it only takes effect when the
        // ContentValues are empty, which never happens here.
        Db.insert("sms_q","id",cv);
        // Wakes the queue service so that the new row gets processed.
        Service_MessageQueue.Process_SMS_Queue=true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.action_about) {
            // Request code 1111 pairs with the check in onActivityResult.
            startActivityForResult(new Intent(this,About.class),1111);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 404 returned from About closes this screen; every other result goes to
        // the superclass.
        if(requestCode==1111 && resultCode==404)
            finish();
        else super.onActivityResult(requestCode, resultCode, data);
    }



    //GET INFORMATION OF CUSTOMER
    @SuppressLint("Range")
    public Bundle CustomerInfo(int id,boolean includeFinance)
    {
        Bundle info=new Bundle();
        // The LEFT JOIN keeps a customer that has no route, and the route column is then null.
        Cursor c = query("SELECT c.id,c.name,c.address1,c.address2,c.address3,c.phone_number,c.emailid, c.creditperiod,c.outstandamt,r.route,c.rdate,c.pos_lat,c.pos_lng FROM customer c LEFT JOIN route r ON r.id=c.rid WHERE c.id='"+id+"'",false);
        if(c!=null){
            try
            {
                if(c.moveToFirst()){
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        // Keys are the cursor's own column names; the coordinates are stored as
                        // doubles and everything else as strings, so callers must use the matching
                        // getter.
                        if(c.getColumnName(i).toLowerCase().equals("pos_lat") || c.getColumnName(i).toLowerCase().equals("pos_lng"))
                            info.putDouble(c.getColumnName(i),c.getDouble(i));
                        else info.putString(c.getColumnName(i), c.getString(i));
                    }
                    if(includeFinance){
                        //DUES
                        Cursor cDues = query("SELECT SUM(net) AS net,SUM(paid) AS paid FROM outstandings WHERE pid='"+id+"'",false);
                        // dueBalance is net minus paid, for example 500 net and 200 paid give 300.
                        if(cDues!=null){try{if(cDues.moveToFirst()){info.putFloat("dueNet",cDues.getFloat(0));info.putFloat("duePaid",cDues.getFloat(1));info.putFloat("dueBalance",cDues.getFloat(0)-cDues.getFloat(1));}}finally{if(cDues!=null)cDues.close();}}
                        //COLLECTION AMT
                        Cursor cColl = query("SELECT SUM(pd.amt) amt FROM payment_dtls AS pd INNER JOIN payment_master AS pm ON pm.id=pd.payid WHERE pm.pid='"+id+"'",false);
                        // The collection and order totals are stored as strings, unlike the float
                        // due figures.
                        if(cColl!=null){try{if(cColl.moveToFirst()){info.putString("collection",cColl.getString(0));}}finally{if(cColl!=null)cColl.close();}}
                        //ORDER AMT
                        Cursor cOrdr = query("SELECT SUM(od.qty*od.rate) AS amt FROM order_dtls AS od INNER JOIN order_master AS om ON om.id=od.oid WHERE om.pid='"+id+"'",false);
                        // The order total is the sum of quantity times rate, for example 2 × 10.5
                        // plus 1 × 4 gives 25.
                        if(cOrdr!=null){try{if(cOrdr.moveToFirst()){info.putString("order",cOrdr.getString(0));}}finally{if(cOrdr!=null)cOrdr.close();}}
                    }
                }
                else info.putInt("id",0);
            }finally {if(c!=null)c.close();}
        }
        else info.putInt("id",0);
        return info;
    }

    public String ff(float f){
        // Two decimals, formatted with the default locale's decimal separator.
        return String.format("%.2f",f);
    }
    public String ff(String f){
        try{
            // Text that cannot be parsed as a float is formatted as zero, so "abc" gives "0.00".
            return ff(Float.parseFloat(f));
        }catch (Exception ex){return ff(0f);}
    }
    public String nff(float f){
        // Rounded to a whole number, for example 12.6 becomes "13".
        return String.format("%.0f",f);
    }
    public String nff(String f){
        try{
            return nff(Float.parseFloat(f));
        }catch (Exception ex){return nff(0f);}
    }
    public void ToastIt(String msg){Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();}
    public void showMessage(String title, String msg){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(true);
        alert.setTitle(title);
        alert.setPositiveButton("OK",null);
        alert.setMessage(msg);
        alert.show();
    }

    public String FilterString(String sInput,String[] ColNames){
        try{
            String cond = "",sFinal="";
            // Empty input produces an empty string, so the caller's WHERE clause is left
            // unchanged.
            if(!sInput.equalsIgnoreCase("")){
                String[] sInputs = sInput.split(" ");
                for(int k=0;k<sInputs.length;k++){
                    for(int i=0;i<ColNames.length;i++)
                        cond += (cond==""?"":" or ") + " " + ColNames[i]+" like '%"+sInputs[k].replace("'","''")+"%'";
                }
                // The result begins with " and (", so it must be appended to a query that already
                // has a WHERE clause; for input "ab c" and columns name and phone, it matches rows
                // where either column contains ab or c.
                sFinal = " and ("+cond+")";
            }
            return sFinal;
        }catch(Exception ex){ToastIt(ex.toString());return "";}
    }

    public int randomNo(int length){
        // For length 4, max is 9999 and min is 1000.
        int max = (int) Math.pow(10, length) - 1;
        int min = (int) Math.pow(10, length - 1);
        // nextInt(8999) returns a value from 0 to 8998, so the result lies between 1000 and 9998.
        return new SecureRandom().nextInt(max - min) + min;
    }

    public void checkClearData(){
        try{
            // The network calls run on a background thread; the database is touched from that
            // thread through the shared Db.
            AsyncTask<Void, Void, Void> checkClear = new AsyncTask<Void, Void, Void>() {
                @SuppressLint("Range")
                @Override
                protected Void doInBackground(Void... voids) {
                    Cursor cSman = null;
                    try{
                        cSman = Db.rawQuery("SELECT * FROM sman",null);
                        // The first column of the first sman row is sent as the identifier; if
                        // there is no row, the exception is logged and nothing gets deleted.
                        cSman.moveToFirst();
                        String sStat = Http.fetchStr("cmd=data_status&sman="+cSman.getString(0));
                        if(sStat.equalsIgnoreCase("1")){
                            // Detail rows are removed before their master rows, because the
                            // subquery needs the masters with estatus 'E' in order to find their
                            // ids.
                            Db.execSQL("DELETE FROM order_dtls WHERE oid IN(SELECT id FROM order_master WHERE estatus='E')");
                            Db.execSQL("DELETE FROM order_master WHERE estatus='E'");
                            Db.execSQL("DELETE FROM payment_dtls WHERE payid IN(SELECT id FROM payment_master WHERE estatus='E')");
                            Db.execSQL("DELETE FROM payment_master WHERE estatus='E'");
                            // The server is told to reset its flag only after the local deletes
                            // have succeeded, since any failure before this point skips the reset.
                            Http.fetchStr("cmd=data_status_reset&sman="+cSman.getString(0));
                        }
                    }catch(Exception ex){Log.d("error", ex.toString());}
                    finally{if(cSman!=null)cSman.close();}
                    return null;
                }
            };checkClear.execute();
        }catch(Exception ex){Log.d("error", ex.toString());}
    }

    public int getColIdx(Cursor cursor,String colName){
        // The column name is tried exactly as given, then in upper case, then in lower case; the
        // result is -1 when none of them match.
        int idx = cursor.getColumnIndex(colName);
        if(idx<0) idx = cursor.getColumnIndex(colName.toUpperCase(Locale.ENGLISH));//TRY UPPERCASE
        if(idx<0) idx = cursor.getColumnIndex(colName.toLowerCase(Locale.ENGLISH));//TRY LOWERCASE
        return idx;
    }
}
