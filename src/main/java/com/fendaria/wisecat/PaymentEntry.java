/*
 * Edits one collection, new or existing, against a customer's outstanding bills. Each bill row has
 * a checkbox, a payable figure and an amount field, kept in step by two listeners. The shared
 * allowChanges flag stops one listener's update from re-triggering the other. Bulk actions do the
 * same while they rewrite many rows. calculateNet recomputes the totals after each change. The
 * payment mode comes from PaymentEntryPayMode through request code 2. Saving writes the master
 * row, replaces all its detail rows with the checked bills, queues a confirmation SMS and closes
 * the screen. dataModified records unsaved edits so that back press can ask before leaving.
 */
package com.fendaria.wisecat;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class PaymentEntry extends ActivityEx {

    TextView tvParty, tvDocNo;

    TextView tbill;
    TextView tRate;

    TableLayout tblBills;
    TableDrawer tdBills;

    Cursor c;

    /**
     * A paymentid of 0 or less means a new collection. pay_type -1 means no payment mode has been
     * chosen yet, and save refuses to continue until one is.
     */
    int paymentid, cus_id, pay_type = -1;
    String cq_bank = "", cq_no = "", cq_date = "", pay_remark = "";
    /**
     * Totals are kept as fields rather than locals so the anonymous loop callbacks can add to
     * them; each pass resets them first.
     */
    float netAmt = 0, paidAmt = 0;
    int selectBills = 0;

    EditText edUpdateAuto;

    Button btnSave, btnDel;

    /**
     * Re-entry guard shared by both row listeners and the bulk actions. While false, checkbox and
     * amount changes are applied without any listener rewriting the paired view.
     */
    boolean allowChanges = true;
    /**
     * Set by any user edit or returned payment mode, and cleared at the end of onCreate.
     */
    boolean dataModified = false;
    /**
     * Captured once at start, because saving a new collection replaces paymentid with the inserted
     * row id. The SMS prefix still needs to know it began as new.
     */
    boolean isNew = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_entry);

        paymentid = getIntent().getIntExtra("paymentid", 0);
        isNew = (paymentid <= 0);

        cus_id = getIntent().getIntExtra("cus_id", 0);

        tvParty = (TextView) findViewById(R.id.tvParty);
        tvDocNo = (TextView) findViewById(R.id.tvDocNo);
        btnSave = (Button) findViewById(R.id.btnSavebills);
        btnDel = (Button) findViewById(R.id.btnDelbills);
        tbill = (TextView) findViewById(R.id.tbill);
        tRate = (TextView) findViewById(R.id.tRate);
        edUpdateAuto = (EditText) findViewById(R.id.edUpdateAuto);

        tvParty.setText(getIntent().getStringExtra("cus_name"));

        btnDel.setVisibility((paymentid > 0) ? View.VISIBLE : View.INVISIBLE);
        // Cheque date defaults to sDate and is overwritten by the stored value when an existing
        // record loads below.
        cq_date = sDate;

        tblBills = (TableLayout) findViewById(R.id.tblBills);

        // The LEFT JOIN keeps every outstanding bill of the customer, matched only to detail rows
        // of this payment. Unmatched bills get amt 0.0 and sel 'F'. For an existing payment, bills
        // it already covers sort first; otherwise rows are in bill date, then bill number, order.
        String sql = "SELECT " +
                "os.id, " +
                "os.billno, " +
                "os.net, " +
                "os.paid," +
                "ifnull(pd.amt,0.0) AS amt," +
                "(CASE WHEN pd.amt IS NULL THEN 'F' ELSE 'T' END) AS sel " +
                "FROM outstandings AS os " +
                "LEFT JOIN payment_dtls AS pd ON (pd.billid=os.id AND pd.payid=" + String.valueOf(paymentid) + ") " +
                "WHERE pid='" + cus_id + "' " +
                "ORDER BY " + ((paymentid > 0 ? "(CASE WHEN pd.amt IS NULL THEN 'F' ELSE 'T' END) DESC," : "") + "os.bill_date,os.billno");

        tdBills = new TableDrawer(context, Db, sql, tblBills, R.layout.lv_payment_entry, new TableDrawer.RowCallbacks() {

            @Override
            public void onRowDraw(TableRow tr, Cursor tc) {
                try {

                    CheckBox cbSelect = (CheckBox) tr.findViewById(R.id.cbSelect);

                    // Column 5 is sel, so bills already in this payment start checked. The payable
                    // cell set below holds net minus paid as raw float text: net 1000 and paid 400
                    // give 600.0. The loops later parse it back with Float.parseFloat.
                    cbSelect.setChecked(tc.getString(5).equalsIgnoreCase("T"));
                    cbSelect.setVisibility(View.VISIBLE);

                    ((TextView) tr.findViewById(R.id.tvid)).setText(tc.getString(0));
                    ((TextView) tr.findViewById(R.id.tvPayable)).setText(String.valueOf(tc.getFloat(tc.getColumnIndex("net")) - tc.getFloat(tc.getColumnIndex("paid"))));
                    ((TextView) tr.findViewById(R.id.tvbill)).setText(tc.getString(tc.getColumnIndex("billno")));
                    ((TextView) tr.findViewById(R.id.tvnet)).setText(nff(tc.getString(tc.getColumnIndex("net"))));
                    ((TextView) tr.findViewById(R.id.tvpaid)).setText(nff(tc.getString(tc.getColumnIndex("paid"))));

                    EditText edamt = (EditText) tr.findViewById(R.id.edamt);
                    edamt.setText(ff(tc.getString(tc.getColumnIndex("amt"))));
                    // The listeners are attached only after the initial setText, so filling a row
                    // fires neither of them.
                    edamt.addTextChangedListener(new OnTextChange(edamt, tr, tdBills));

                    cbSelect.setOnCheckedChangeListener(new OnCheckChange(cbSelect, tr, tdBills));

                } catch (Exception e) {
                    Log.d("Error", e.toString());
                }

                // Runs after every row drawn, even when binding threw, so the guard is never left
                // closed by drawing.
                allowChanges = true;
            }
        });

        tdBills.loadMoreCallbacks = new TableDrawer.LoadMoreCallbacks() {
            @Override
            public void onLoad(TableDrawer td) {
                try {
                    // Moves focus to the amount field of the row just before the table's last
                    // child after more rows load. A failed cast or lookup is only logged.
                    TableRow v = (TableRow) td.table.getChildAt(td.table.getChildCount() - 2);
                    EditText edAmt = (EditText) v.findViewById(R.id.edamt);
                    edAmt.requestFocus();
                } catch (Exception e) {
                    Log.d("Error", e.toString());
                }
            }
        };

        tdBills.recordLimit = 50;
        tdBills.draw();


        // Columns are read by position in the select list: 3 ptype, 4 cq_no, 5 bank, 6 cq_date, 7
        // estatus, 8 pay_remark. Save and delete stay enabled only while estatus is "P".
        if (paymentid > 0) {
            try {
                c = query("select ID,Pid,pay_date,ptype,cq_no,bank,cq_date,estatus,pay_remark,doc_no FROM payment_master where id=" + String.valueOf(paymentid), false);
                if (c.moveToFirst()) {
                    btnDel.setEnabled(c.getString(7).equalsIgnoreCase("P"));
                    btnSave.setEnabled(c.getString(7).equalsIgnoreCase("P"));
                    pay_type = c.getInt(3);
                    cq_bank = c.getString(5);
                    cq_no = c.getString(4);
                    cq_date = c.getString(6);
                    pay_remark = c.getString(8);
                    tvDocNo.setText("#" + c.getString(c.getColumnIndex("doc_no")));
                }
            } catch (Exception e) {
                Log.d("Error", e.toString());
            }
        } else {
            // A new collection only displays the next number here; the number is stored and
            // advanced only when saving inserts the record.
            tvDocNo.setText("#" + String.valueOf(Pref.init(this).getNextNo(Pref.P_DOC_NO_PAYMENT)));
        }

        // Totals are computed after draw so the summary counts the rows just loaded.
        calculateNet();

        // Resets the flag after setup so a back press right after opening exits without the
        // confirm dialog.
        dataModified = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Copies the payment mode fields back from PaymentEntryPayMode. save_after is true only
        // when that screen was opened by the save button, so the interrupted save resumes here.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            dataModified = true;
            pay_type = data.getIntExtra("pay_type", 0);
            cq_bank = data.getStringExtra("cq_bank");
            cq_no = data.getStringExtra("cq_no");
            cq_date = data.getStringExtra("cq_date");
            pay_remark = data.getStringExtra("pay_remark");

            if (data.getBooleanExtra("save_after", false)) btnSaveClick(btnSave);
        }
    }

    @Override
    public void onBackPressed() {
        if (!dataModified) {
            finish();
        } else {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setTitle("Confirm");
            ad.setMessage("Changes not saved. Save it now?");
            ad.setCancelable(true);

            // The positive button leaves without saving; the negative one just closes the dialog
            // and keeps the edits.
            ad.setPositiveButton("No, Exit!", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            ad.setNegativeButton("Stay Here!", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            ad.show();
        }
    }

    /**
     * The first pass counts checked rows; only selectBills decides whether saving goes on. netAmt
     * here sums each bill's net cell, while calculateNet sums payable instead.
     */
    public void btnSaveClick(View view) {

        netAmt = 0;
        paidAmt = 0;
        selectBills = 0;
        tdBills.loop(new TableDrawer.LoopCallbacks() {
            @Override
            public void onLoop(TableRow row) {
                CheckBox cbSelect = (CheckBox) row.findViewById(R.id.cbSelect);
                TextView tvnet = (TextView) row.findViewById(R.id.tvnet);
                netAmt += Float.parseFloat(tvnet.getText().toString());
                if (cbSelect.isChecked()) {
                    selectBills++;
                    EditText edAmt = (EditText) row.findViewById(R.id.edamt);
                    paidAmt += Float.parseFloat(edAmt.getText().toString());
                }
            }
        });


        if (selectBills == 0) {
            showMessage("Warning", "No records for saving...!");
            return;
        }

        // With no mode chosen, the mode screen opens with the save button's view. save_after is
        // then true, and onActivityResult calls this method again on return.
        if (pay_type < 0) {
            ToastIt("Please enter Payment Mode...!");
            btnPaymentInfoClick(btnSave);
            return;
        }


        try {

            ContentValues cv = new ContentValues();
            cv.put("pid", cus_id);
            cv.put("pay_date", sDate);
            cv.put("ptype", pay_type);
            cv.put("cq_no", cq_no);
            cv.put("bank", cq_bank);
            cv.put("cq_date", cq_date);
            cv.put("pay_remark", pay_remark);
            cv.put("estatus", "P");
            cv.put("pname", tvParty.getText().toString());

            // An insert takes the next doc number, then advances the counter only after the row is
            // written. paymentid becomes the new row id, which the detail rows and SMS below
            // depend on.
            if (paymentid > 0) {
                Db.update("payment_master", cv, "id=" + String.valueOf(paymentid), null);
            } else {
                cv.put("doc_no", Pref.init(this).getNextNo(Pref.P_DOC_NO_PAYMENT));
                paymentid = (int) Db.insert("payment_master", "id", cv);
                Pref.init(this).setNextNo(Pref.P_DOC_NO_PAYMENT);
            }

            // Details are replaced wholesale: every old row for this payment is deleted, and only
            // currently checked bills are reinserted. Unchecking a bill removes it from the
            // payment.
            Db.execSQL("delete from payment_dtls where payid='" + String.valueOf(paymentid) + "'");

            tdBills.loop(new TableDrawer.LoopCallbacks() {
                @Override
                public void onLoop(TableRow row) {


                    CheckBox cbSelect = (CheckBox) row.findViewById(R.id.cbSelect);

                    if (cbSelect.isChecked()) {

                        EditText edAmt = (EditText) row.findViewById(R.id.edamt);
                        TextView tvid = (TextView) row.findViewById(R.id.tvid);

                        // Bound arguments carry the id, bill id and entered amount text as
                        // strings.
                        Db.execSQL("INSERT INTO payment_dtls(payid,billid,amt)VALUES(?,?,?)",
                                new Object[]{String.valueOf(paymentid), tvid.getText().toString(), edAmt.getText().toString()});
                    }

                }
            });

            sendConfirmationSMS();
            ToastIt("Collection Saved...");
            finish();

        } catch (Exception e) {
            Log.d("Error", e.toString());
        }

    }

    /**
     * Builds the receipt text from what was just saved, not from the screen. It reads the doc
     * number, sums the stored detail amounts, and joins their bill numbers with commas. Details of
     * 300 on A1 and 200 on B2 give "Net Amt: 500.0" and "Bills: A1,B2". Nothing is queued if the
     * master row is not found.
     */
    public void sendConfirmationSMS() {

        Cursor cur = Db.rawQuery("SELECT doc_no FROM payment_master WHERE id='" + String.valueOf(paymentid) + "'", null);

        if (cur.getCount() > 0) {
            cur.moveToFirst();

            Bundle b = CustomerInfo(cus_id, false);
            String sms = "Paymnt Rcpt#:" + cur.getString(cur.getColumnIndex("doc_no"));

            Cursor c = Db.rawQuery("SELECT pd.amt,os.billno FROM payment_dtls AS pd LEFT JOIN outstandings AS os ON os.id=pd.billid WHERE pd.payid='" + String.valueOf(paymentid) + "'", null);

            float amt = 0;
            String bills = "";
            while (c.moveToNext()) {
                amt += c.getFloat(c.getColumnIndex("amt"));
                bills += ((bills.equals("") ? "" : ",") + c.getString(c.getColumnIndex("billno")));
            }

            sms += "\nNet Amt: " + String.valueOf(amt);
            sms += "\nBills: " + bills;
            // The prefix uses isNew, captured at start, because paymentid is already positive
            // after an insert.
            sms = isNew ? ("SManMate-New: " + sms) : ("SManMate-Modified: " + sms);

            // The phone number comes from the bundle CustomerInfo returns for this customer.
            insertSMSQ(b.getString("phone_number"), sms, "P", paymentid, "P");
            c.close();
        }
        cur.close();
    }

    /**
     * Spreads one entered amount over the rows in table order. Each row gets the lesser of its
     * payable and what remains, and is checked only if that share is positive. Amount 1000 with
     * payables 600, 500 and 300 gives 600, 400 and 0. Text that does not parse only shows a toast.
     * The guard is closed so the row listeners keep these values.
     */
    public void btnUpdateAutoClick(View view) {
        final float amount;
        try {
            amount = Float.parseFloat(edUpdateAuto.getText().toString());
        } catch (NumberFormatException e) {
            ToastIt("Please enter the amount...!");
            return;
        }
        dataModified = true;
        allowChanges = false;
        tdBills.loop(new TableDrawer.LoopCallbacks() {

            // These are fields of the callback object, so the remaining amount carries from one
            // row to the next.
            float dTmp = 0;
            float dAmt = amount;

            @Override
            public void onLoop(TableRow row) {
                CheckBox cbSelect = (CheckBox) row.findViewById(R.id.cbSelect);
                EditText edAmt = (EditText) row.findViewById(R.id.edamt);
                TextView tvPayable = (TextView) row.findViewById(R.id.tvPayable);

                dTmp = Float.parseFloat(tvPayable.getText().toString());
                dTmp = (dAmt > 0 ? dTmp : 0);
                dTmp = (dTmp > dAmt ? dAmt : dTmp);
                cbSelect.setChecked(dTmp > 0);
                edAmt.setText(String.valueOf(dTmp));
                // dTmp is already capped at dAmt above, so this subtracts the row's share and
                // never goes below zero.
                dAmt -= (dTmp > dAmt ? dAmt : dTmp);
            }
        });
        allowChanges = true;
        calculateNet();
    }

    /**
     * Unchecks every row and zeroes its amount under the closed guard, then refreshes the totals.
     */
    public void btnClearClick(View view) {
        dataModified = true;
        allowChanges = false;
        tdBills.loop(new TableDrawer.LoopCallbacks() {
            @Override
            public void onLoop(TableRow row) {
                CheckBox cbSelect = (CheckBox) row.findViewById(R.id.cbSelect);
                EditText edAmt = (EditText) row.findViewById(R.id.edamt);
                cbSelect.setChecked(false);
                edAmt.setText("0");
            }
        });
        allowChanges = true;
        calculateNet();
    }

    public void btnDeleteClick(View view) {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("Confirm").setMessage("Are you sure to delete this Collection?").setPositiveButton("Yes", new DialogInterface.OnClickListener()

        {
            public void onClick(DialogInterface dialog, int which) {
                // Removes the master row and all its detail rows, then closes the screen.
                Db.execSQL("delete from payment_master where id=" + String.valueOf(paymentid));
                Db.execSQL("delete from payment_dtls where Payid=" + String.valueOf(paymentid));

                finish();
            }

        }).setNegativeButton("No", null).setCancelable(true).show();
    }

    public void btnPaymentInfoClick(View view) {
        Intent i = new Intent(this, PaymentEntryPayMode.class);
        i.putExtra("cus_id", cus_id);
        i.putExtra("cus_name", tvParty.getText().toString());
        i.putExtra("pay_type", pay_type);
        i.putExtra("cq_no", cq_no);
        i.putExtra("cq_bank", cq_bank);
        i.putExtra("cq_date", cq_date);
        i.putExtra("pay_remark", pay_remark);
        // save_after is true only when the caller is the save button; from the info button,
        // returning just updates the fields.
        i.putExtra("save_after", view.getId() == R.id.btnSavebills);
        startActivityForResult(i, 2);
    }

    /**
     * Sums the payable of every row and the entered amount of checked rows only. The summary shows
     * checked/total bills and collected/payable amount. tdBills.getCount() supplies the total.
     */
    public void calculateNet() {

        netAmt = 0;
        paidAmt = 0;
        selectBills = 0;
        tdBills.loop(new TableDrawer.LoopCallbacks() {
            @Override
            public void onLoop(TableRow row) {
                CheckBox cbSelect = (CheckBox) row.findViewById(R.id.cbSelect);
                TextView tvPayable = (TextView) row.findViewById(R.id.tvPayable);
                netAmt += Float.parseFloat(tvPayable.getText().toString());
                if (cbSelect.isChecked()) {
                    selectBills++;
                    EditText edAmt = (EditText) row.findViewById(R.id.edamt);
                    paidAmt += Float.parseFloat(edAmt.getText().toString());
                }
            }
        });


        tbill.setText("Bill(s): " + String.valueOf(selectBills) + "/" + String.valueOf(tdBills.getCount()));
        tRate.setText("Collection: " + ff(paidAmt) + "/" + ff(netAmt));
    }

    private class OnTextChange implements TextWatcher {

        private View row, view;
        private TableDrawer td;

        private OnTextChange(View v, View r, TableDrawer tb) {
            view = v;
            row = r;
            td = tb;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Skips changes made while the guard is closed, such as the amount set by
            // OnCheckChange or a bulk action.
            if (!allowChanges) return;
            allowChanges = false;
            try {
                dataModified = true;
                float val = 0;
                try {
                    // Text that does not parse, including an empty field, counts as 0, which
                    // unchecks the row.
                    val = Float.parseFloat(s.toString());
                } catch (Exception e) {
                }
                CheckBox cbSelect = (CheckBox) row.findViewById(R.id.cbSelect);
                cbSelect.setChecked(val != 0);
            } catch (Exception e) {
            }

            allowChanges = true;
            calculateNet();
        }


    }

    /**
     * Checking a row fills its amount with the full payable; unchecking sets it to "0". The closed
     * guard stops OnTextChange from reacting to that text.
     */
    private class OnCheckChange implements CompoundButton.OnCheckedChangeListener {

        private View row, view;
        private TableDrawer td;

        private OnCheckChange(View v, View r, TableDrawer tb) {
            view = v;
            row = r;
            td = tb;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!allowChanges) return;
            allowChanges = false;
            try {
                dataModified = true;
                EditText edAmt = (EditText) row.findViewById(R.id.edamt);
                TextView tvPayable = (TextView) row.findViewById(R.id.tvPayable);
                edAmt.setText((buttonView.isChecked() ? tvPayable.getText().toString() : "0"));
                edAmt.requestFocus();
            } catch (Exception e) {
            }

            // The guard reopens before the totals refresh, so later user edits are handled again.
            allowChanges = true;
            calculateNet();
        }
    }
}
