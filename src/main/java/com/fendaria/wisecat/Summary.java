/*
 * Shows totals from the payment and order tables: the amount and count of cash payments (ptype
 * '0'), the same for cheque payments (ptype '1'), and the value and count of orders. Each figure
 * comes from one aggregate query, and each result is written into its TextView with the currency
 * prefix from resources.
 */
package com.fendaria.wisecat;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class Summary extends ActivityEx {

    TextView tvCash;
    TextView tvCashCnt;
    TextView tvCheque;
    TextView tvChequeCnt;
    TextView tvOrders;
    TextView tvOrdersCnt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary);
        tvCash = (TextView) findViewById(R.id.tvCash);
        tvCheque = (TextView) findViewById(R.id.tvCheque);
        tvOrders = (TextView) findViewById(R.id.tvOrders);
        tvCashCnt = (TextView) findViewById(R.id.tvCashCnt);
        tvChequeCnt = (TextView) findViewById(R.id.tvChequeCnt);
        tvOrdersCnt = (TextView) findViewById(R.id.tvOrdersCnt);
        try {
            String currency=getResources().getString(R.string.rs);
            // Sums the detail amounts of payments whose master row has ptype '0', joining details
            // to masters on payid.
            Cursor c = Db.rawQuery("SELECT sum(amt) AS net FROM payment_dtls INNER JOIN payment_master ON payment_master.id=payment_dtls.payid WHERE ptype='0'", null);
            if (c.moveToFirst()) {
                tvCash.setText(currency + ff(c.getFloat(0)));
            } else {
                tvCash.setText(currency + ff(0f));
            }
            c.close();
            // Counts payment master rows, so a payment with several detail lines counts once.
            c = Db.rawQuery("SELECT count(*) AS total FROM payment_master WHERE ptype='0'", null);
            if (c.moveToFirst()) {
                tvCashCnt.setText(c.getString(0));
            } else {
                tvCashCnt.setText("0");
            }

            c.close();
            // Same as the cash total, for master rows with ptype '1'.
            c = Db.rawQuery("SELECT sum(amt) AS net FROM payment_dtls INNER JOIN payment_master ON payment_master.id=payment_dtls.payid WHERE ptype='1'", null);
            if (c.moveToFirst()) {
                tvCheque.setText(currency + ff(c.getFloat(0)));
            } else {
                tvCheque.setText(currency + ff(0f));
            }
            c.close();
            c = Db.rawQuery("SELECT count(*) AS total FROM payment_master WHERE ptype='1'", null);
            if (c.moveToFirst()) {
                tvChequeCnt.setText(c.getString(0));
            } else {
                tvChequeCnt.setText("0");
            }

            c.close();
            // Order value is the sum of qty × rate over detail lines. With the LEFT JOIN, every
            // detail row is included whether or not a matching master row exists.
            c = Db.rawQuery("SELECT sum(qty*rate) AS net FROM order_dtls LEFT JOIN order_master ON order_master.id=order_dtls.oid", null);
            if (c.moveToFirst()) {
                tvOrders.setText(currency + ff(c.getFloat(0)));
            } else {
                tvOrders.setText(currency + ff(0f));
            }
            c.close();
            // Counts order master rows, not detail lines.
            c = Db.rawQuery("SELECT count(*) AS total FROM order_master", null);
            if (c.moveToFirst()) {
                tvOrdersCnt.setText(c.getString(0));
            } else {
                tvOrdersCnt.setText("0");
            }
            c.close();
        } catch(Exception ex){
            Log.d("Error", ex.toString());
        }
    }
}
