/*
 * Shows one table row per ordered item, with its name, total quantity and the number of distinct
 * customers who ordered it, and puts grand totals under the table. A TableDrawer runs the grouped
 * query over order_dtls and draws rows into the TableLayout, with a record limit of 50 and a
 * load-more hook that does nothing. Its cursor cData is then walked again to add up the totals.
 * Errors are only logged.
 */
package com.fendaria.wisecat;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class ItemWiseSummary extends ActivityEx {
    TableDrawer tdItemSummary;
    TableLayout tblItemSummary;
    TextView tvQtyTotal;
    TextView tvCusTotal;
    int qtyTotal = 0;
    int cusTotal = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_wise_summary);
        tvQtyTotal = (TextView) findViewById(R.id.tvQtyTotal);
        tvCusTotal = (TextView) findViewById(R.id.tvCusTotal);
        tblItemSummary = (TableLayout) findViewById(R.id.tblItemSummary);
        try {
            // The LEFT JOIN keeps detail lines whose order_master row is missing; their null pid
            // is not counted by count(distinct). Column indexes used below: 1 name, 2 qty, 4 cnt.
            tdItemSummary = new TableDrawer(this, Db, "SELECT od.iid,od.iname,sum(od.qty) as qty,sum(od.qty*od.rate) as amt,count(distinct om.pid)as cnt FROM order_dtls AS od LEFT JOIN order_master AS om ON om.id=od.oid GROUP BY od.iid", tblItemSummary, R.layout.lv_item_wise_summary, new TableDrawer.RowCallbacks() {
                @Override
                public void onRowDraw(TableRow row, Cursor crs) {
                    ((TextView) row.findViewById(R.id.tvItem)).setText(crs.getString(1));
                    ((TextView) row.findViewById(R.id.tvQty)).setText(crs.getString(2));
                    ((TextView) row.findViewById(R.id.tvCusCnt)).setText(crs.getString(4));
                }
            });
            tdItemSummary.loadMoreCallbacks = new TableDrawer.LoadMoreCallbacks() {
                @Override
                public void onLoad(TableDrawer drawer) {
                }
            };
            tdItemSummary.recordLimit = 50;
            tdItemSummary.draw();
            // The totals cover every row of the query, drawn or not.
            Cursor crs = tdItemSummary.cData;
            // moveToPosition(-1) rewinds, so the loop starts at the first row wherever draw left
            // the cursor.
            for (crs.moveToPosition(-1); crs.moveToNext(); ) {
                qtyTotal += crs.getInt(2);
                // cusTotal adds the per-item counts, so a customer is counted once per item: one
                // customer ordering items X and Y gives 1 + 1 = 2.
                cusTotal += crs.getInt(4);
            }

            tvQtyTotal.setText(String.valueOf(qtyTotal));
            tvCusTotal.setText(String.valueOf(cusTotal));
        } catch (Exception e) {
            Log.d("Error", e.toString());
        }
    }
}
