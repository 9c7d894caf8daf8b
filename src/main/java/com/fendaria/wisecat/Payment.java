/*
 * Lists every payment record that has at least one detail row, with its detail amounts summed, and
 * lets the user reopen a pending one for editing. onActivityResult does the loading: it runs the
 * grouped query, feeds the cursor to the adapter, and switches between the list and the "no data"
 * text. onCreate calls it directly for the first load, and it runs again whenever the entry screen
 * returns, so the list refreshes after each edit. Tapping a record opens PaymentEntry only when
 * its estatus is "P"; any other status only shows a toast.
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

public class Payment extends ActivityEx {

    TextView tvNoData;

    CustomAdapter caPayment;
    ListView lvPaymentList;
    ArrayList<ContentValues> alPayment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        tvNoData = (TextView) findViewById(R.id.tvNoData);
        lvPaymentList = (ListView) findViewById(R.id.lvPaymentList);
        alPayment = new ArrayList<ContentValues>();

        try {

            // Each row shows the record's id, doc number, party name, date and summed amount. The
            // amount is passed through ff and prefixed with the rs string resource.
            caPayment = new CustomAdapter(this, R.layout.lv_payment, R.id.tvid, alPayment, new CustomAdapter.AdapterCallbacks() {

                @Override
                public View onItemView(int position, View view, ArrayList<ContentValues> records) {

                    ((TextView) view.findViewById(R.id.tvId)).setText(records.get(position).getAsString("id"));
                    ((TextView) view.findViewById(R.id.tvDocNo)).setText(records.get(position).getAsString("doc_no"));
                    ((TextView) view.findViewById(R.id.tvname)).setText(records.get(position).getAsString("pname"));
                    ((TextView) view.findViewById(R.id.tvdate)).setText(records.get(position).getAsString("pay_date"));
                    ((TextView) view.findViewById(R.id.tvamt)).setText(getResources().getString(R.string.rs) + ff(records.get(position).getAsString("netamt")));

                    return view;
                }
            });

            lvPaymentList.setAdapter(caPayment);
            lvPaymentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Only status "P" may be edited. Per the toast, any other value means the
                    // collection was already exported.
                    if(caPayment.records.get(position).getAsString("estatus").equalsIgnoreCase("P")) {
                        Intent i = new Intent(parent.getContext(), PaymentEntry.class);
                        // pid and id are parsed to int because PaymentEntry reads them back with
                        // getIntExtra. A positive paymentid tells it to load the existing record
                        // rather than start a new one.
                        i.putExtra("cus_id", Integer.parseInt(caPayment.records.get(position).getAsString("pid")));
                        i.putExtra("paymentid", Integer.parseInt(caPayment.records.get(position).getAsString("id")));
                        i.putExtra("cus_name", caPayment.records.get(position).getAsString("pname"));
                        // No phone number is passed from this list, so the extra is an empty
                        // string.
                        i.putExtra("cus_phone", "");
                        // Request code 2 is not checked on return: onActivityResult reloads the
                        // list for any result.
                        startActivityForResult(i, 2);
                    }else
                    {
                        ToastIt("Modification not allowed. Collection Exported...");
                    }
                }
            });

            // The first load reuses the reload method with dummy arguments. It must come after the
            // adapter is built, since it calls caPayment.
            onActivityResult(0, 0, null);
        } catch (Exception e) {
            Log.d("Error", e.toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Because of the INNER JOIN, a master row with no payment_dtls rows never appears. SUM is
        // taken per master: details of 100 and 50 give netamt 150.
        String sql = "select pm.id,pm.pname,pm.pay_date," +
                "SUM(pd.amt) netamt,pm.pid,pm.estatus,doc_no " +
                "FROM payment_master AS pm " +
                "INNER JOIN payment_dtls AS pd " +
                "ON pm.id=pd.payid " +
                "GROUP BY pm.ID";
        Cursor c = query(sql, false);
        // The visibilities are opposite, so the empty-state text shows only when the cursor has no
        // rows.
        tvNoData.setVisibility(c.getCount() > 0 ? View.GONE : View.VISIBLE);
        lvPaymentList.setVisibility(c.getCount() > 0 ? View.VISIBLE : View.GONE);
        caPayment.setFromCursor(c, true, false, true);
    }
}
