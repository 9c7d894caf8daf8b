/*
 * Runs a two-mode admin screen. In login mode it checks a typed ID and password, or a button
 * sequence, against values built from today's date, then relaunches itself in entry mode with
 * those values as extras. Entry mode rebuilds the values, closes unless the extras match, and lets
 * the user view and save three server URL settings. Each instance builds the pair from its own
 * clock, so a login before midnight and an entry screen opened after it will not match.
 */
package com.fendaria.wisecat;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import java.util.Locale;

public class Administrator extends ActivityEx {
    EditText edUser, edPass;
    EditText edImport, edExport, edUpdate;
    boolean loginWindow = false;

    /**
     * Overwritten in onCreate with the date-derived values before any comparison reads them.
     */
    String userID = "FAdminRAtoZI";
    String userPWD = "1dss3india02";

    /**
     * Gains one token per press of the three buttons; a fixed nine-press sequence lets the login
     * button skip the field check, and a failed check empties it.
     */
    String GLOBAL_PWD = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loginWindow=getIntent().getBooleanExtra("login",true);

        Time now = new Time();
        now.setToNow();
        // e.g. WED2703; the login ID and password are built from the English day name, day and month
        String sDate = String.format(Locale.US, "%ta%<td%<tm", now.toMillis(false)).toUpperCase(Locale.US);
        // The ID splices sDate's first three characters, the day-name letters, between fixed text;
        // the password takes the two day digits at positions four and five and the two month
        // digits at the end.
        userID = sDate.substring(0,1) + "Admin" + sDate.substring(1,2) + "AtoZ" + sDate.substring(2,3);
        userPWD = sDate.substring(3,4)+ "dss" + sDate.substring(4,5) + "india" + sDate.substring(5,7);

        if(loginWindow) {
            setContentView(R.layout.activity_administrator);
            edUser = findViewById(R.id.edUser);
            edPass = findViewById(R.id.edPass);
        } else {
            setContentView(R.layout.activity_administrator_entry);

            String AID=getIntent().getStringExtra("userID");
            String PWD=getIntent().getStringExtra("pwd");

            // Closes at once unless the caller passed the same pair this instance built for today.
            if(!AID.equals(userID)||!PWD.equals(userPWD)) {finish();return;}

            edImport = findViewById(R.id.edImport);
            edExport = findViewById(R.id.edExport);
            edUpdate = findViewById(R.id.edUpdate);

            edImport.setText(getSetting("HTTP_URL_I"));
            edExport.setText(getSetting("HTTP_URL_E"));
            edUpdate.setText(getSetting("HTTP_URL_U"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public void onClick(View v){
        switch(v.getId()){
            case R.id.button1:
                GLOBAL_PWD+="B1";
                break;
            case R.id.button2:
                GLOBAL_PWD+="B2";
                break;
            case R.id.button3:
                GLOBAL_PWD+="B3";
                break;
            case R.id.btnLogin:
                if(!GLOBAL_PWD.equals("B1B2B3B1B2B3B1B2B3")) {
                    // Both fields are trimmed, so surrounding spaces are ignored.
                    if (!edUser.getText().toString().trim().equals(userID) || !edPass.getText().toString().trim().equals(userPWD)) {
                        GLOBAL_PWD = "";
                        showMessage("Login Error", "Invalid Login ID");
                        return;
                    }
                }

                // Starts a fresh instance in entry mode and waits for its result, so
                // onActivityResult can close this login screen.
                Intent intent =new Intent(this,Administrator.class);
                intent.putExtra("login",false);
                intent.putExtra("userID",userID);
                intent.putExtra("pwd",userPWD);
                startActivityForResult(intent,1);

                break;
            case R.id.btnSave:
                setSetting("HTTP_URL_I",edImport.getText().toString());
                setSetting("HTTP_URL_E",edExport.getText().toString());
                setSetting("HTTP_URL_U",edUpdate.getText().toString());
                ToastIt("Updated");
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs when the entry screen finishes, whatever its result, and closes the login screen
        // beneath it.
        finish();
    }
}
