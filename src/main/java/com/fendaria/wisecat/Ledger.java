/*
 * Shows the ledger of one account as a list in slno order, with voucher number, date, particulars,
 * credit, debit and balance. The launching intent supplies the account id. The adapter callback
 * decides for each row which columns to show, based on which fields are empty, and setTextIf
 * formats the amounts with a Cr., Dr. or Bal. prefix. The cursor from the ledger query is loaded
 * into the adapter after it is attached; setup errors are only logged.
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

public class Ledger extends ActivityEx {
    ArrayList<ContentValues> alledger;
    CustomAdapter caledger;
    ListView lvledger;
    TextView tvParty;
    int cus_id;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ledger);
        tvParty = (TextView) findViewById(R.id.tvParty);
        lvledger = (ListView) findViewById(R.id.lvledger);
        // Defaults to 0 when no id is passed.
        cus_id = getIntent().getIntExtra("cus_id", 0);
        alledger = new ArrayList<>();
        try {
            caledger = new CustomAdapter(this, R.layout.lv_ledger, R.id.Txtid, alledger,
                    new CustomAdapter.AdapterCallbacks() {
                        @Override
                        public View onItemView(final int position, View v, ArrayList<ContentValues> data) {
                            TextView txtId = (TextView) v.findViewById(R.id.Txtid),
                            Txtdate = (TextView) v.findViewById(R.id.TxtDate),
                            TxtVou = (TextView) v.findViewById(R.id.TxtV_No),
                            TxtPar = (TextView) v.findViewById(R.id.TxtParticulars),
                            TxtCrt = (TextView) v.findViewById(R.id.TxtCrt),
                            TxtDbt = (TextView) v.findViewById(R.id.TxtDbt),
                            TxtBal = (TextView) v.findViewById(R.id.TxtBal);
                            txtId.setText(data.get(position).getAsString("slno"));
                            // An empty desc makes a spacer row: every text except the serial is
                            // cleared, and every column except the serial and particulars is
                            // hidden.
                            if(data.get(position).getAsString("desc").equalsIgnoreCase("")){
                                TxtVou.setText("");
                                Txtdate.setText("");
                                TxtPar.setText("");
                                TxtCrt.setText("");
                                TxtDbt.setText("");
                                TxtBal.setText("");
                                TxtVou.setVisibility(View.GONE);
                                Txtdate.setVisibility(View.GONE);
                                TxtCrt.setVisibility(View.GONE);
                                TxtDbt.setVisibility(View.GONE);
                                TxtBal.setVisibility(View.GONE);
                            }else{
                                TxtVou.setText(data.get(position).getAsString("voucherno"));
                                Txtdate.setText(data.get(position).getAsString("doc_dat"));
                                TxtPar.setText(data.get(position).getAsString("desc"));
                                // Particulars with neither credit nor debit show only the serial
                                // and the text, like a heading; the voucher number is filled in
                                // but hidden.
                                if(data.get(position).getAsString("cr").equalsIgnoreCase("") && data.get(position).getAsString("dr").equalsIgnoreCase("")) {
                                    TxtCrt.setText("");
                                    TxtDbt.setText("");
                                    TxtBal.setText("");
                                    TxtVou.setVisibility(View.GONE);
                                    Txtdate.setVisibility(View.GONE);
                                    TxtCrt.setVisibility(View.GONE);
                                    TxtDbt.setVisibility(View.GONE);
                                    TxtBal.setVisibility(View.GONE);
                                }else{
                                    // When only one side has an amount, the other still shows as a
                                    // zero: an empty cr and a dr of 150.00 give Cr.0.00 and
                                    // Dr.150.00.
                                    setTextIf(TxtCrt,data.get(position).getAsString("cr"),"Cr.");
                                    setTextIf(TxtDbt,data.get(position).getAsString("dr"),"Dr.");
                                    // An empty balance hides the balance column instead of showing
                                    // Bal.0.00.
                                    if(data.get(position).getAsString("balance").equalsIgnoreCase("")) {
                                        TxtBal.setText("");
                                        TxtBal.setVisibility(View.GONE);
                                    }else{
                                        setTextIf(TxtBal,data.get(position).getAsString("balance"),"Bal.");
                                    }
                                }
                            }
                            return v;
                        }
                    });
            lvledger.setAdapter(caledger);
            // accode is matched as quoted text built from the int id.
            Cursor cursor = query("SELECT slno,voucherno,doc_dat,desc,cr,dr,balance FROM ledger WHERE accode='" + String.valueOf(cus_id) + "' ORDER BY slno asc", false);
            caledger.setFromCursor(cursor, true,false,true);
        } catch (Exception e) {
            Log.d("Error", e.toString());
        }
    }
    /**
     * Joins symbol and text with no separator and uses 0.00 for empty text, so (Bal., 1200) shows
     * Bal.1200; a null txt throws here.
     */
    public void setTextIf(TextView tv, String txt,String symbol){
        txt = symbol + (txt.equalsIgnoreCase("") ? "0.00" : txt);
        tv.setText(txt);
    }
}
