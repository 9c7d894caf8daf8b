/*
 * Shows, for each party, the value of orders taken and the amount collected, with grand totals
 * above the table. The query lists each party once from the union of payment_master and
 * order_master, then left-joins order sums and payment sums for each party. IFNULL turns a party
 * with no orders or no payments into 0. TableDrawer runs the query and draws the rows through the
 * callback, and the totals are then summed from its cursor.
 */
package com.fendaria.wisecat;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class OrderAndCollection extends ActivityEx {
	TextView tvCollection, tvOrder;
	/**
	 * Both totals start at 0 and are added to over every row once the table is drawn.
	 */
	float orderTotal=0, collectionTotal=0;
	TableLayout tblOrderCollection;
	TableDrawer tdOrderCollection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_and_collection);
		
		tvCollection = (TextView)findViewById(R.id.tvCollection);
		tvOrder = (TextView)findViewById(R.id.tvOrder);
		tblOrderCollection = (TableLayout)findViewById(R.id.tblOrderCollection);
		
		try{
			// The order amount is SUM(qty*rate) over a party's detail lines: lines of 2 at 10 and
			// 1 at 5 give 25.
			tdOrderCollection = new TableDrawer(OrderAndCollection.this, Db,
					"SELECT c.pid, c.pname,ordr.ordercount,IFNULL(ordr.amt,0) AS amt,payment.billcount,IFNULL(payment.totalcollection, 0) AS totalcollection "+
					"FROM ("+
					"SELECT * FROM (SELECT pid,pname FROM payment_master UNION SELECT pid,pname FROM order_master)AS c1 GROUP BY pid) AS c "+
					"LEFT JOIN "+
					"(SELECT OM.PID AS pid,COUNT(om.id) AS ordercount,SUM(od.qty) AS qty, SUM(od.qty*od.rate) AS amt "+
					"FROM order_master AS om "+
					"LEFT JOIN order_dtls AS od ON od.oid = om.id GROUP BY OM.Pid) AS ordr ON ordr.pid = c.pid "+
					"LEFT JOIN "+
					"(SELECT pm.pid AS pid, COUNT(pd.id) AS billcount, SUM(amt) totalcollection FROM payment_master AS pm "+
					"LEFT JOIN payment_dtls AS pd ON pd.payid = pm.id "+
					"LEFT JOIN outstandings AS os ON os.id = pd.billid "+
					"GROUP BY pm.pid) payment ON payment.pid = c.pid GROUP BY c.pid "+
					"ORDER BY c.pname",
					tblOrderCollection, R.layout.lv_order_and_collection,
						
					new TableDrawer.RowCallbacks() {
						@Override
						public void onRowDraw(TableRow tr, Cursor records) {
							((TextView)tr.findViewById(R.id.tvParty)).setText(records.getString(1));
							((TextView)tr.findViewById(R.id.tvOrder)).setText(getResources().getString(R.string.rs)+ff(records.getFloat(3)));
							((TextView)tr.findViewById(R.id.tvCollection)).setText(getResources().getString(R.string.rs)+ff(records.getFloat(5)));
						}
					}
				);
			
			// The limit is set first so that it is in place when draw() runs.
			tdOrderCollection.recordLimit = 50;
			tdOrderCollection.draw();
			// The totals cover every row of the query, drawn or not. Column 3 is amt and column
			// 5 is totalcollection.
			Cursor records = tdOrderCollection.cData;
			// Starting at position -1 makes the loop read from the first row, wherever draw() left
			// the cursor.
			for (records.moveToPosition(-1); records.moveToNext(); ) {
				orderTotal += records.getFloat(3);
				collectionTotal += records.getFloat(5);
			}
			tvCollection.setText(getResources().getString(R.string.rs)+ff(collectionTotal));
			tvOrder.setText(getResources().getString(R.string.rs)+ff(orderTotal));
		}catch(Exception e){
			// A failure in the query or in drawing is only logged, and the total views keep their
			// layout text.
			Log.d("Error", e.toString());
		}
	}
}
