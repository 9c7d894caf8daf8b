/*
 * Confirms a customer visit with a one-time code sent by SMS, for the customer id, name and phone
 * passed in the intent. On start, checkOTPStatus looks up the otp row for that customer and sDate.
 * With no row it offers to send a code, and with status S it closes. The verify button matches the
 * typed code against that row and sets its status to S. The resend button offers a fresh code,
 * which replaces the row for the same customer and day.
 */
package com.fendaria.wisecat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class OTPValidation extends ActivityEx {
	
	TextView tvName, tvPhone;
	EditText edDesc;
	
	int cus_id;
	String cus_name, cus_phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_otpvalidation);
		
		cus_id = getIntent().getIntExtra("cus_id", 0);
		cus_name = getIntent().getStringExtra("cus_name");
		cus_phone = getIntent().getStringExtra("cus_phone");

		// finish() only schedules the close, so a missing id or an empty phone returns here.
		if(cus_id==0){
			finish();
			this.ToastIt("Validation Failed. Unknown Error.");
			return;
		}
		
		if(cus_phone.equalsIgnoreCase("")){
			finish();
			this.ToastIt("No phone number to validate by OTP.");
			return;
		}
		
		tvName = (TextView)findViewById(R.id.tvName);
		tvPhone = (TextView)findViewById(R.id.tvPhone);
		edDesc = (EditText)findViewById(R.id.edDesc);
		
		tvName.setText(cus_name);
		tvPhone.setText(cus_phone);
		edDesc.setText("");
				
		checkOTPStatus();
	}
		
	public void onClick(View v){
		switch(v.getId()){
			case R.id.btnVerify:
				if(edDesc.getText().toString().equalsIgnoreCase("")){
					ToastIt("Please enter OTP");
					edDesc.requestFocus();
				}else{
					// escape quotes so the entered text cannot alter the query
					String otp = edDesc.getText().toString().replace("'", "''");
					// A row comes back only when customer, day and code all match, so moveToFirst
					// tells success from failure.
					Cursor c = query("SELECT otp,otpstatus FROM otp WHERE pid='"+cus_id+"' AND otp_date='"+sDate+"' AND otp='"+otp+"'", false);
					if(c.moveToFirst()){
						query("UPDATE otp SET otpstatus='S' WHERE pid='"+cus_id+"' AND otp_date='"+sDate+"' AND otp='"+otp+"'", true);
						ToastIt("OTP Success. Visit Verified...");
						finish();
					}else{
						ToastIt("Invalid OTP entered...!");
						edDesc.requestFocus();
					}
				}
				break;

			case R.id.btnResend:
				this.sendOTP(true);
				break;
		}
	}
	
	public void checkOTPStatus(){
		Cursor c = query("SELECT otp,otpstatus FROM otp WHERE pid='"+cus_id+"' AND otp_date='"+sDate+"'", false);
		if(!c.moveToFirst()){
			sendOTP(false);
		}else{
			// A row that is still pending leaves the screen open for the user to type the code.
			if(c.getString(1).equalsIgnoreCase("S")){
				finish();
				ToastIt("Visit already verified.");
			}
		}
	}

	public void sendOTP(boolean resend){
		try{
			AlertDialog.Builder ab = new AlertDialog.Builder(OTPValidation.this);
			ab.setTitle("Confirm");
			ab.setMessage("Send OTP SMS to Customer?");
			ab.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which){
					int otp = randomNo(4);
					// The delete comes before the insert so a resent code replaces the old one;
					// the new row starts with status P.
					query("DELETE FROM otp WHERE pid='"+cus_id+"' AND otp_date='"+sDate+"'", true);
					query("INSERT INTO otp(pid,otp_date,otp,otpstatus,estatus)VALUES('"+cus_id+"','"+sDate+"','"+String.valueOf(otp)+"','P','P')", true);
					String message = "SManMate Verification OTP is: "+String.valueOf(otp);
					SmsManager smsManager = SmsManager.getDefault();
					// No sent or delivery intents are passed, so the toast below follows the call
					// and not a confirmed delivery.
					smsManager.sendTextMessage(cus_phone, null, message, null, null);
					ToastIt("OTP SMS Sent to "+cus_phone);
				}
				});
			ab.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {					
					// Declining the first offer closes the screen, since there is no code to
					// check; declining a resend keeps the existing code usable.
					if(!resend){
						finish();
					}
				}
				});
			ab.setCancelable(false);
			ab.show();
		}catch(Exception e){
			ToastIt(e.toString());
		}
	}
}
