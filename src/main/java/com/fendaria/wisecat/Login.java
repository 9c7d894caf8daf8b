/*
 * Signs a salesman in before the main screen opens. initialize first requires exactly one active
 * firm, storing it in NetMan; otherwise it opens FirmSelection and resumes in onActivityResult.
 * initLogin then reads the local sman table: a row marked login 'I' goes straight to MainActivity,
 * any other row prefills its name, and an empty table fetches the salesman list from the server
 * into the static arrays used by the picker. Sign in sends the chosen id and password to
 * ServerSync.checkSmanPwd, and loginNow acts on the answer.
 */
package com.fendaria.wisecat;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class Login extends ActivityEx {

    EditText edUserName, edPassword;
    Button btnSignIn, btnCancel;
    TextView tvLoginError;


    /**
     * Parallel arrays filled together by syncSman: index i of both belongs to the same salesman,
     * and because they are static they outlive this activity instance.
     */
    public static String[] SMAN_NAMES;
    public static int[] SMAN_IDS;
    public static Context context;
    ProgressBar pbSignInClick;


    /**
     * Layout and setup happen in initialize, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    protected void initialize(){
        super.initialize();

        setContentView(R.layout.activity_login);
        context=this;

        try{

            Cursor cursor=null;
            try {
                cursor = Db.rawQuery("SELECT ID,FIRM,NAME FROM firms WHERE ACTIVE='T'", null);
                // The && chain reads the cursor only when it holds exactly one row; zero or
                // several active firms both lead to FirmSelection.
                NetMan.firmConfirmed = cursor!=null && cursor.getCount()==1 && cursor.moveToFirst();
                if(NetMan.firmConfirmed) {
                    NetMan.firmID = cursor.getInt(0);
                    NetMan.firmCode = cursor.getString(1);
                    NetMan.firmName = cursor.getString(2);
                    initializeURL();
                    initLogin(); // Initialize login

                } else {
                    startActivityForResult(new Intent(this, FirmSelection.class), REQ_FIRMS);
                }

            }
            catch(Exception e) {
                e.printStackTrace();
            }
            finally {
                // The cursor is closed here on every path, including after FirmSelection has been
                // started.
                if(cursor!=null) try { cursor.close(); } catch(Exception e) {};
            }

        }
        catch(Exception e){ e.printStackTrace(); }

    }
    public void initLogin(){
        NetMan.fixHttpsUrls(Db);

        edUserName = (EditText) findViewById(R.id.edUserName);
        edPassword = (EditText) findViewById(R.id.edPassword);
        btnSignIn = (Button) findViewById(R.id.btnSignIn);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        tvLoginError = (TextView) findViewById(R.id.tvLoginError);
        pbSignInClick = (ProgressBar) findViewById(R.id.pbSignInClick);

        // Tapping the name field opens the salesman picker through onClick.
        edUserName.setOnClickListener(this::onClick);

        btnSignIn.setOnClickListener(this::onClick);

        btnCancel.setOnClickListener(this::onClick);

        Cursor cursor=Db.rawQuery("SELECT id,name,pwd,login FROM sman",null);
        try{
            // Only the first sman row is looked at.
            if(cursor!=null&&cursor.getCount()>0&&cursor.moveToFirst()){
                // 'I' is the value loginNow writes on a good password; MainActivity's logout sets
                // 'O', which lands in the prefill branch.
                if(TextUtils.equals("I",cursor.getString(cursor.getColumnIndex("login")))){
                    startProgram(cursor.getString(cursor.getColumnIndex("name")));
                }else{
                    // The tag, not the text, carries the id; checkLogin treats a null tag as no
                    // salesman chosen.
                    edUserName.setTag(""+cursor.getInt(cursor.getColumnIndex("id")));
                    edUserName.setText(cursor.getString(cursor.getColumnIndex("name")));
                    edPassword.requestFocus();
                }
                // With a stored row, the server list is not fetched here; showSmanList fetches it
                // on demand.
                return;
            }
        }finally{
            if(cursor!=null){
                cursor.close();
            }
        }
        syncSman(false);
    }

    private void syncSman(final boolean showListAfter){
        ServerSync.getSmanList(context, true, new ServerSync.CustomRunnable() {
            @Override
            public void run() {

            }

            @Override
            public void run(ArrayList<ContentValues> data) {
                // A null or empty list ends in forceFinish; the other two callback overloads do
                // nothing.
                if(data!=null&&data.size()>0){
                    SMAN_NAMES=new String[data.size()];
                    SMAN_IDS=new int[data.size()];
                    for(int i=0;i<data.size();i++){
                        SMAN_NAMES[i]=data.get(i).getAsString("name");
                        SMAN_IDS[i]=data.get(i).getAsInteger("id");
                    }
                    // True only when called from showSmanList, so the picker opens once the list
                    // arrives.
                    if(showListAfter){
                        showSmanList();
                    }
                }else{
                    forceFinish();
                }
            }

            @Override
            public void run(String data) {

            }
        });

    }

    public void forceFinish(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        // Because the dialog is cancelable, dismissing it with Back skips the OK handler and
        // leaves the activity open.
        builder.setCancelable(true);
        builder.setTitle("Error");
        builder.setPositiveButton("OK", (di, i) -> {
            di.cancel();
            finish();
        });
        builder.setMessage("No Data found on the Server. Please contact Office.");
        builder.show();
    }

    public void onClick(View view){
        try {
            switch (view.getId()) {
                case R.id.edUserName:
                    showSmanList();
                    break;
                case R.id.btnSignIn:
                    checkLogin();
                    break;

                case R.id.btnCancel:
                    finish();
                    break;
                default:
                    break;
            }
        }catch(Exception e){e.printStackTrace();}
    }

    private void showSmanList(){
        try{
            if(SMAN_NAMES==null||SMAN_NAMES.length==0){
                syncSman(true);
            }else {
                new AlertDialog.Builder(context).setTitle("Select Salesman")
                        .setItems(SMAN_NAMES, (dialogInterface, position) -> {
                            // The chosen position indexes both arrays, so name and id stay paired.
                            edUserName.setTag("" + SMAN_IDS[position]);
                            edUserName.setText(SMAN_NAMES[position]);
                            edPassword.requestFocus();
                        }).setNegativeButton("Cancel", null).show();
            }
        }catch(Exception e){e.printStackTrace();}
    }

    private void checkLogin(){
        try{
            if(edUserName.getTag()==null){showMessage("Login","Please select the Salesman...");return;}
            String uid=edUserName.getTag().toString();
            edPassword.clearFocus();
            ServerSync.checkSmanPwd(uid, edPassword.getText().toString(), context, true, new ServerSync.CustomRunnable() {
                @Override
                public void run() {

                }

                @Override
                public void run(ArrayList<ContentValues> data) {

                }

                @Override
                public void run(String data) {
                    // Only the text success, in any letter case, counts as a good password; any
                    // other reply is a failure.
                    loginNow(data.equalsIgnoreCase("success"));
                }
            });
        }catch(Exception e){e.printStackTrace();}
    }

    public void loginNow(boolean passok){
        // The table is emptied on both outcomes, so after a wrong password no row is left and the
        // next initLogin fetches the list from the server.
        Db.execSQL("DELETE FROM sman");
        if(passok) {
            // The server checks the password (smanvalidate); the device keeps none of it.
            Db.execSQL("INSERT INTO sman(id,name,pwd,login)VALUES(?,?,?,'I')",
                    new Object[]{edUserName.getTag().toString(), edUserName.getText().toString(), null});
            startProgram(edUserName.getText().toString());
        }else{
            edPassword.setText("");
            tvLoginError.setVisibility(View.VISIBLE);
            tvLoginError.setText("Invalid password...");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only REQ_FIRMS is handled, and a result code other than OK or cancelled does nothing.
        switch(requestCode) {

            case REQ_FIRMS:
                if (resultCode==RESULT_OK) {
                    initLogin();
                }else if (resultCode==RESULT_CANCELED) {
                    // Errors while stopping the service are ignored, so finish still runs.
                    try { stopService(new Intent(getBaseContext(), Service_MessageQueue.class)); } catch(Exception e) {}
                    finish();
                }
                break;
        }
    }

    /**
     * The name travels as the userName extra that MainActivity uses in its greeting, and finish
     * takes Login off the back stack.
     */
    public void startProgram(final String userName){
        Intent it=new Intent(Login.this, MainActivity.class);
        it.putExtra("userName",userName);
        startActivity(it);
        finish();
    }
}
