/*
 * Edits one extra of an order line and hands it back. In disc mode it edits the rate, shown beside
 * the original rate; otherwise it edits the remarks. The result travels on the launching intent
 * itself, so the caller gets its own extras back with rate or remarks replaced. The result code is
 * 1 on save, RESULT_CANCELED on cancel and 5 when the discount is cancelled.
 */
package com.fendaria.wisecat;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class OrderEntryMore extends ActivityEx {
	String mode = "remark";
	
	TextView tvCurrentRate;
	RelativeLayout rlDiscount, rlRemarks;
	EditText edDiscRate, edTextDesc;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_entry_more);
		
		rlDiscount = (RelativeLayout)findViewById(R.id.rlDiscount);
		rlRemarks = (RelativeLayout)findViewById(R.id.rlRemarks);
		tvCurrentRate = (TextView)findViewById(R.id.tvCurrentRate);
		edDiscRate = (EditText)findViewById(R.id.edDiscRate);
		edTextDesc = (EditText)findViewById(R.id.edTextDesc);
		
		mode = getIntent().hasExtra("mode") ? getIntent().getStringExtra("mode") : "remark";
		
		rlDiscount.setVisibility(mode.equals("disc") ? View.VISIBLE : View.GONE);
		rlRemarks.setVisibility(mode.equals("remark") ? View.VISIBLE : View.GONE);
		if(mode.equals("disc")){
			this.setTitle("Item Discount");
			// A missing rate extra shows as 0.0.
			double cur = getIntent().getDoubleExtra("rate_org", 0);
			tvCurrentRate.setText(String.valueOf(cur));
			cur = getIntent().getDoubleExtra("rate", 0);
			edDiscRate.setText(String.valueOf(cur));
		}else{
			this.setTitle("Item Remarks");
			edTextDesc.setText(getIntent().getStringExtra("remarks"));
		}
	}
	
	public void onClick(View v){
		switch(v.getId()){
			case R.id.btnCancel:
		    	setResult(RESULT_CANCELED, getIntent());
		    	finish();
				break;
			
			case R.id.btnCancelDiscount:
				setResult(5, getIntent());
				finish();
				break;
				
			case R.id.btnSave:
				if(mode.equals("disc")){
					// Empty or non-numeric text keeps the screen open, asking for a rate.
					try{
						getIntent().putExtra("rate", Double.parseDouble(edDiscRate.getText().toString()));
					}catch(NumberFormatException ex){
						ToastIt("Please enter a valid rate...!");
						return;
					}
				}else{
					getIntent().putExtra("remarks", edTextDesc.getText().toString());
				}
				// Result 1 is reached only after a valid rate or the remarks text has been put on
				// the intent.
				setResult(1, getIntent());
		    	finish();				
				break;
		}
	}
}
