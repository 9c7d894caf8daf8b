/*
 * Lists the past entries for one customer and one item, each row showing serial, date, quantity
 * and rate. It reads the two numeric ids and the two display names from the launching intent,
 * builds a CustomAdapter whose callback fills each row layout from a ContentValues, attaches it to
 * the ListView, and only then queries item_history and hands the cursor to the adapter. Any
 * exception during this setup is logged, and the list keeps whatever state it had reached.
 */
package com.fendaria.wisecat;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ItemHistory extends ActivityEx {

    ArrayList<ContentValues> alItemsHistory;
    CustomAdapter caItemsHistory;
    ListView lvItemHistory;
    TextView tvParty,tvItem;
    int cus_id,icod;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_history);
        lvItemHistory = (ListView) findViewById(R.id.lvitemhistory);
        tvParty = (TextView) findViewById(R.id.Txtparty);
        tvItem = (TextView) findViewById(R.id.Txtitem);
        // Both ids default to 1 when the extra is missing, so the query then silently runs for id
        // 1.
        cus_id = getIntent().getIntExtra("cus_id", 1);
        icod = getIntent().getIntExtra("icode", 1);
        // The names are only displayed; the query uses the ids.
        tvParty.setText(getIntent().getStringExtra("cus_name"));
        tvItem.setText(getIntent().getStringExtra("item_name"));
        alItemsHistory = new ArrayList<>();

        try {
            caItemsHistory = new CustomAdapter(this, R.layout.lv_item_history, R.id.Txtid, alItemsHistory,
                    new CustomAdapter.AdapterCallbacks() {
                        // Rows are read by position from the list the adapter passes in; only the
                        // rate goes through ff before display.
                        @Override
                        public View onItemView(final int position, View v, ArrayList<ContentValues> data) {
                            ((TextView) v.findViewById(R.id.Txtid)).setText(data.get(position).getAsString("sl"));
                            ((TextView) v.findViewById(R.id.TxtDate)).setText(data.get(position).getAsString("doc_dat"));
                            ((TextView) v.findViewById(R.id.TxtQty)).setText(data.get(position).getAsString("qty"));
                            ((TextView)v.findViewById(R.id.TxtRate)).setText(ff(data.get(position).getAsString("rate")));
                            return v;
                        }
                    });
            lvItemHistory.setAdapter(caItemsHistory);
            // The ids are compared as quoted text, and rows come in descending doc_dat order.
            Cursor cursor = query("SELECT sl,doc_dat,qty,rate FROM item_history WHERE pcod=\'"+String.valueOf(cus_id)+ "\' AND icod=\'"+String.valueOf(icod)+"\' ORDER BY doc_dat desc", false);
            caItemsHistory.setFromCursor(cursor, true,false,true);
        } catch (Exception e) {
            Log.d("Error", e.toString());
        }
    }
}
