/*
 * Shows the outstanding bills of one customer named in the intent, with that customer's due
 * totals, and sends them as an SMS draft. The bill query fills the adapter, and CustomerInfo
 * supplies the totals and phone number in a Bundle. The button turns the loaded rows and totals
 * into message text and opens it in the messaging app through an smsto: intent.
 */
package com.fendaria.wisecat;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

public class PartyOS extends ActivityEx {
	TextView tvParty, tvDue, tvNoData;
	ListView lvPartyOS;
	Button btnSendOS;

	int cus_id = 0;
	TableRow trHead;

	CustomAdapter caPartyOS;
	ArrayList<ContentValues> alPartyOS;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_party_os);
		
		tvParty = (TextView)findViewById(R.id.tvParty);
		tvDue = (TextView)findViewById(R.id.tvDue);
		lvPartyOS = (ListView)findViewById(R.id.lvPartyOS);
		tvNoData = (TextView)findViewById(R.id.tvNoData);
		btnSendOS = (Button)findViewById(R.id.btnSendOS);
		
		trHead = (TableRow)findViewById(R.id.trHead);
		
		// Without a cus_id extra the id is 0, and the query filters on that value.
		cus_id = getIntent().getIntExtra("cus_id", 0);
		
		tvParty.setText(getIntent().getStringExtra("cus_name"));
			
		alPartyOS = new ArrayList<ContentValues>();		
		try{
			caPartyOS = new CustomAdapter(PartyOS.this, R.layout.lv_party_os, R.id.tvId, alPartyOS, new CustomAdapter.AdapterCallbacks() {
				@Override
				public View onItemView(int pos, View convertView, ArrayList<ContentValues> records) {
					((TextView)convertView.findViewById(R.id.tvId)).setText(records.get(pos).getAsString("id"));
					((TextView)convertView.findViewById(R.id.tvbill)).setText("#"+records.get(pos).getAsString("billno")+", "+records.get(pos).getAsString("billdate"));
					((TextView)convertView.findViewById(R.id.tvnet)).setText(nff(records.get(pos).getAsString("net")));
					((TextView)convertView.findViewById(R.id.tvpaid)).setText(nff(records.get(pos).getAsString("paid")));
					((TextView)convertView.findViewById(R.id.tvbal)).setText(nff(records.get(pos).getAsString("balamt")));
				return convertView;
				}
			});
		
			lvPartyOS.setAdapter(caPartyOS);
		
			// balamt is net minus paid for each bill, so net 1000 and paid 400 give 600. The date
			// is shown as dd/mm/yyyy, while rows sort on the stored bill_date.
			Cursor c = Db.rawQuery("SELECT os.id,os.pid,os.billno,strftime('%d/%m/%Y',os.bill_date) billdate,os.net ,os.paid,c.name,c.id,os.net-os.paid balamt FROM outstandings AS os inner join Customer AS c on os.Pid=c.id WHERE c.id='"+String.valueOf(cus_id)+"' GROUP BY os.id ORDER BY os.bill_date", null);		
			tvNoData.setVisibility(c.getCount()>0 ? View.GONE : View.VISIBLE);			
			lvPartyOS.setVisibility(c.getCount()>0 ? View.VISIBLE : View.GONE);				
			// The header row follows the list and is hidden with it when no bill matches.
			trHead.setVisibility(c.getCount()>0 ? View.VISIBLE : View.GONE);
			caPartyOS.setFromCursor(c, true, false, true);

			// The click handler reuses this Bundle, so the message totals match the ones shown in
			// tvDue.
			final Bundle dueInfo = CustomerInfo(cus_id, true);
			tvDue.setText(ff(dueInfo.getFloat("dueNet"))+"-"+ff(dueInfo.getFloat("duePaid"))+"="+ff(dueInfo.getFloat("dueBalance")));
			
			btnSendOS.setOnClickListener(v -> {
					try
					{
						// The check reads alPartyOS, the list handed to the adapter, and refuses
						// to send when it holds no bills.
						if(alPartyOS.size()==0)
						{
							ToastIt("No bills due...");
						}
						else
						{
							StringBuilder billsDue = new StringBuilder();
				
							billsDue.append("Bills due"+"L\n");
					
							for(ContentValues item : alPartyOS)
							{
								// Each bill becomes one line of the form #billno, billdate,
								// net-paid= rupee sign, balance, /-.
								billsDue.append("#")
										.append(item.getAsString("billno"))
										.append(", ")
										.append(item.getAsString("billdate"))
										.append(", ")
										.append(nff(item.getAsString("net")))
										.append("-")
										.append(nff(item.getAsString("paid")))
										.append("= \u20B9")
										.append(nff(item.getAsString("balamt")))
										.append("/-\n");
							}							
					
							// A total line is added only when more than one bill is listed.
							if(alPartyOS.size()>1)
							{
								billsDue.append("\nTotal: ")
										.append(nff(dueInfo.getFloat("dueNet")))
										.append("-")
										.append(nff(dueInfo.getFloat("duePaid")))
										.append("= \u20B9")
										.append(nff(dueInfo.getFloat("dueBalance")))
										.append("/-");
							}

							Uri smsToUri = Uri.parse("smsto:"+dueInfo.getString("phone_number"));
							Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
							// The text goes under both sms_body and EXTRA_TEXT, so a messaging app
							// that reads either key receives it.
							smsIntent.putExtra("sms_body", billsDue.toString());           
							smsIntent.putExtra(Intent.EXTRA_TEXT, billsDue.toString());				
							context.startActivity(smsIntent);
						}
					}
					catch(Exception e)
					{e.printStackTrace();ToastIt("Your SMS has failed...");}
				}
			);
		}catch(Exception e){
			Log.d("Error", e.toString());
		}
	}
}
