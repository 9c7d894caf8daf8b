/*
 * Lists saved orders with their totals and lets a still-pending order be reopened in OrderEntry.
 * onActivityResult holds the loading code, and onCreate calls it once with zero codes and no
 * intent. So the first load and every return from a started activity run the same refresh,
 * whatever the request or result code.
 */
package com.fendaria.wisecat;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class Orders extends ActivityEx {
	TextView tvNoData;
	ListView lvItems;
	ArrayList<ContentValues> alItems;
	CustomAdapter caItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orders);

		tvNoData = (TextView)findViewById(R.id.tvNoData);
		lvItems = (ListView)findViewById(R.id.lvItems);			
		alItems = new ArrayList<ContentValues>();
		try{
			caItems = new CustomAdapter(this,R.layout.lv_orders, R.id.tvId, alItems, new CustomAdapter.AdapterCallbacks() {
				@Override
				public View onItemView(int pos, View convertView, ArrayList<ContentValues> records) {
					((TextView)convertView.findViewById(R.id.tvId)).setText(records.get(pos).getAsString("id"));
					((TextView)convertView.findViewById(R.id.tvname)).setText(records.get(pos).getAsString("pname"));
					((TextView)convertView.findViewById(R.id.tvdate)).setText(records.get(pos).getAsString("order_date"));
					((TextView)convertView.findViewById(R.id.tvamt)).setText(getResources().getString(R.string.rs)+ff(records.get(pos).getAsString("amt")));
					return convertView;
				}
			});

			lvItems.setAdapter(caItems);
			
			lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {					
					// Only orders with estatus P may be edited; the tap position indexes
					// caItems.records, the rows loaded into the adapter.
					if(caItems.records.get(position).getAsString("estatus").equalsIgnoreCase("P")){								
						Intent i = new Intent(parent.getContext(), OrderEntry.class);
						// The ids arrive as strings from the cursor rows and are parsed back to
						// int for OrderEntry.
						i.putExtra("cus_id", Integer.parseInt(caItems.records.get(position).getAsString("pid")));
						i.putExtra("orderid", Integer.parseInt(caItems.records.get(position).getAsString("id")));
						i.putExtra("cus_name", caItems.records.get(position).getAsString("pname"));
						i.putExtra("cus_phone", "");

						startActivityForResult(i, 40456);
					}else{
						ToastIt("Modification not allowed. Order Exported...");
					}
				}				
			});
			
			onActivityResult(0, 0, null);
		}catch(Exception e){
			Log.d("Error", e.toString());
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// The left join keeps an order with no detail lines, giving amt NULL. Grouping by om.ID
		// gives one row per order: lines of 3 at 20 and 1 at 15 give amt 75.
		String query = "select om.id,om.pid,om.order_date,om.pname,om.pid,SUM(od.rate*od.qty) amt,om.estatus from order_master AS om left join order_dtls AS od on om.id=od.oid GROUP BY om.ID";
		
		Cursor c = Db.rawQuery(query,null);
		// The empty-state text and the list swap visibility on the row count.
		tvNoData.setVisibility(c.getCount()>0 ? View.GONE : View.VISIBLE);			
		lvItems.setVisibility(c.getCount()>0 ? View.VISIBLE : View.GONE);
		caItems.setFromCursor(c, true, false, true);
	}	
}
