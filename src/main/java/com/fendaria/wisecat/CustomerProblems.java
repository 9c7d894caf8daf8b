/*
 * Lets the user create, edit, view or delete one feedback record in the local sman_log table.
 * onCreate reads the "id" extra: zero opens a blank entry form, and a positive id looks up the
 * row's estatus, showing the editable form when it is "P" or when no row is found, and a read-only
 * layout otherwise. The editable form first fills the party and category spinners from the
 * customer and para tables, then preselects the stored values, so the lists must be loaded before
 * that matching runs. Save and delete write to sman_log, return RESULT_OK and finish, while cancel
 * and back return RESULT_CANCELED.
 */
package com.fendaria.wisecat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

public class CustomerProblems extends ActivityEx {
    /**
     * Id of the sman_log row on screen, with 0 meaning a new record; it decides the layout,
     * whether Delete is shown, and whether Save runs an UPDATE or an INSERT.
     */
    int RecordID = 0;

    TextView tvState;
    TextView tvTime;
    TextView tvCustomer;
    TextView tvCategory;
    TextView tvMessage;
    TextView tvStatus;
    TextView tvRemark;

    Spinner spnParty;
    Spinner spnCategory;
    Button btnDelete;
    EditText edRepottxt;

    /**
     * Each adapter is given its ArrayList as the item list; onClick and the preselect loops read
     * those lists by spinner position, so list order must match spinner order.
     */
    CustomAdapter caParty;
    CustomAdapter caCategory;

    ArrayList<ContentValues> alParty;
    ArrayList<ContentValues> alCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra yields 0, so the activity then opens as a blank new-entry form.
        RecordID= getIntent().getIntExtra("id", 0);

        if (RecordID > 0) {
            prepareView();
        } else {
            prepareNewOrEdit();
        }
    }
    private void prepareView() {
        // Only estatus is read here; it alone picks between the editable and read-only layouts.
        Cursor crs = Db.rawQuery("SELECT estatus FROM sman_log WHERE id=?",
                new String[]{String.valueOf(RecordID)});

        if (crs.getCount() > 0) {
            crs.moveToFirst();

            // Rows still marked "P" can be edited; any other estatus gets the read-only screen.
            if (crs.getString(getColIdx(crs, "estatus")).equals("P")) {
                prepareNewOrEdit();
            } else {
                prepareViewOnly();
            }
        } else {
            // When no row matches the id, the editable form is still shown, with RecordID left
            // unchanged.
            prepareNewOrEdit();
        }
        crs.close();
    }
    private void prepareNewOrEdit() {
        // The layout must be set before findViewById and before the spinner lists are prepared,
        // since both look up views in it.
        setContentView(R.layout.activity_customer_problems);

        edRepottxt = (EditText) findViewById(R.id.edRepottxt);
        btnDelete = (Button) findViewById(R.id.btnDelete);

        // Both lists are loaded first because the preselect loops below walk alParty and
        // alCategory.
        preparePartyList();
        prepareCategoryList();

        if (RecordID > 0) {
            Cursor crs = Db.rawQuery("SELECT id,dtime,msg,pcatg,cus_id,sts,remark FROM sman_log WHERE id=?",
                new String[]{String.valueOf(RecordID)});

            if (crs.getCount() > 0) {
                crs.moveToFirst();

                edRepottxt.setText(crs.getString(getColIdx(crs, "msg")));

                // Linear search comparing customer ids as strings; the first match is selected,
                // and with no match the spinner keeps its default position.
                for (int i=0; i<alParty.size(); i++) {
                    String itemid = alParty.get(i).getAsString("id");
                    String selid = crs.getString(getColIdx(crs, "cus_id"));

                    if (itemid.equals(selid)) {
                        spnParty.setSelection(i);
                        break;
                    }
                }

                // The same search for the stored category code against each list entry's pcode.
                for (int i=0; i<alCategory.size(); i++) {
                    String itemid = alCategory.get(i).getAsString("pcode");
                    String selid = crs.getString(getColIdx(crs, "pcatg"));

                    if (itemid.equals(selid)) {
                        spnCategory.setSelection(i);
                        break;
                    }
                }
            }
            crs.close();
        }

        // Delete is offered only for an existing record.
        btnDelete.setVisibility(RecordID > 0 ? View.VISIBLE : View.GONE);
    }
    private void prepareViewOnly() {
        setContentView(R.layout.activity_customer_problems_viewonly);

        tvState = (TextView) findViewById(R.id.tvState);
        tvCustomer = (TextView) findViewById(R.id.tvCustomer);
        tvTime = (TextView) findViewById(R.id.tvTime);
        tvCategory = (TextView) findViewById(R.id.tvCategory);
        tvMessage = (TextView) findViewById(R.id.tvMessage);
        tvStatus = (TextView) findViewById(R.id.tvStatus);
        tvRemark = (TextView) findViewById(R.id.tvRemark);

        // The left joins resolve the customer name and the category and status descriptions from
        // para by ptype 'PBC' and 'STS', keeping the log row even when a lookup misses, which
        // leaves that text null; GROUP BY l.id reduces duplicate join matches to one row.
        String sql = "SELECT l.id,l.dtime,l.msg,c.description pcatg,l.cus_id,p.name,s.description sts,l.remark,l.estatus";
        sql += " FROM sman_log l";
        sql += " LEFT JOIN customer p ON p.id=l.cus_id";
        sql += " LEFT JOIN para c ON c.pcode=l.pcatg AND c.ptype='PBC'";
        sql += " LEFT JOIN para s ON s.pcode=l.sts AND s.ptype='STS'";
        sql += " WHERE l.id=?";
        sql += " GROUP BY l.id";
        Cursor crs = Db.rawQuery(sql, new String[]{String.valueOf(RecordID)});

        if (crs.getCount() > 0) {
            crs.moveToFirst();
            // estatus "U" is shown as an office reply; every other value reaching this screen is
            // shown as sent.
            tvState.setText(crs.getString(getColIdx(crs, "estatus")).equals("U") ? "Reply from Office" : "Sent to Office");
            tvTime.setText(crs.getString(getColIdx(crs, "dtime")));
            tvCustomer.setText(crs.getString(getColIdx(crs, "name")));
            tvCategory.setText(crs.getString(getColIdx(crs, "pcatg")));
            tvMessage.setText(crs.getString(getColIdx(crs, "msg")));
            tvStatus.setText(crs.getString(getColIdx(crs, "sts")));
            tvRemark.setText(crs.getString(getColIdx(crs, "remark")));
        } else {
            // The row can vanish between the estatus check and this query; the user is told and
            // the screen closes with RESULT_CANCELED through onBackPressed.
            ToastIt("Unknown Error. Please try again...");
            onBackPressed();
        }
        crs.close();
    }
    private void preparePartyList() {
        // The spinner and adapter are built once; later calls only reload the rows.
        if (caParty == null) {
            spnParty = (Spinner) findViewById(R.id.spnParty);
            alParty = new ArrayList<>();
            caParty = new CustomAdapter(this, R.layout.sp_list, R.id.textid, alParty, new CustomAdapter.AdapterCallbacks() {
                @Override
                public View onItemView(int position, View view, ArrayList<ContentValues> list) {
                    TextView tvName = (TextView) view.findViewById(R.id.textName);
                    TextView tvID = (TextView) view.findViewById(R.id.textid);

                    tvName.setText(list.get(position).getAsString("name"));
                    tvID.setText(list.get(position).getAsString("id"));

                    return view;
                }
            });

            spnParty.setAdapter(caParty);
        }

        // GROUP BY id keeps one entry per customer id, and the list is sorted by name for display.
        String sql = "SELECT id,name FROM Customer GROUP BY id ORDER BY name";
        Cursor crs = Db.rawQuery(sql, null);

        // The cursor is handed to the adapter and is not closed in this method.
        caParty.setFromCursor(crs, true, false, true);
    }
    private void prepareCategoryList() {
        if (caCategory == null) {
            spnCategory = (Spinner) findViewById(R.id.spnCategory);
            alCategory = new ArrayList<>();
            caCategory = new CustomAdapter(this, R.layout.sp_list, R.id.textid, alCategory, new CustomAdapter.AdapterCallbacks() {
                @Override
                public View onItemView(int position, View view, ArrayList<ContentValues> list) {
                    TextView tvName = (TextView) view.findViewById(R.id.textName);
                    TextView tvID = (TextView) view.findViewById(R.id.textid);

                    tvID.setText(list.get(position).getAsString("pcode"));
                    tvName.setText(list.get(position).getAsString("description"));

                    return view;
                }
            });
            spnCategory.setAdapter(caCategory);
        }

        // Categories are the para rows of ptype 'PBC', the same codes the read-only query joins
        // on.
        String sql = "SELECT pcode,description FROM para WHERE ptype='PBC' ORDER BY description";
        Cursor crs = Db.rawQuery(sql, null);

        caCategory.setFromCursor(crs, true, false, true);
    }

    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.btnDelete :
                    // Deletion waits for confirmation; "No" just closes the dialog and changes
                    // nothing.
                    AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

                    alertbox
                        .setTitle("Delete?")
                        .setMessage("Are you sure to delete this feedback?")
                        .setNegativeButton("No", null)
                        .setPositiveButton("Yes, Delete", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Runs only after "Yes, Delete"; RESULT_OK then makes the list
                                // screen reload.
                                Db.execSQL("DELETE FROM sman_log WHERE ID=?", new String[]{String.valueOf(RecordID)});
                                dialog.dismiss();

                                ToastIt("Feedback Deleted...");
                                setResult(Activity.RESULT_OK);
                                finish();
                            }

                        })
                        .show();

                    break;
                case R.id.btnSave :
                    // getSelectedItemPosition returns -1 when nothing is selected, so an empty or
                    // unselected party list blocks saving.
                    if (alParty.size() <= 0 || spnParty.getSelectedItemPosition() < 0) {
                        showMessage("Error", "Please select a Party...!");
                    } else if (edRepottxt.getText().toString().trim().equalsIgnoreCase("")) {
                        showMessage("Error", "Please Enter any feedback/remarks...!");
                    } else {
                        // The id is parsed to int and back, so a non-numeric id throws
                        // NumberFormatException; the outer catch only logs it and the screen stays
                        // open unsaved.
                        String party = String.valueOf(alParty.size() > 0 ? Integer.parseInt(alParty.get(spnParty.getSelectedItemPosition()).getAsString("id")) : 0);
                        // With no categories loaded, an empty pcode is saved.
                        String category = alCategory.size() > 0 ? alCategory.get(spnCategory.getSelectedItemPosition()).getAsString("pcode") : "";
                        Calendar now = Calendar.getInstance();
                        // Calendar.MONTH is zero-based, hence the +1; month and day are
                        // zero-padded to two digits, while hour, minute and second are written
                        // unpadded, e.g. 9:5:3.
                        String time = String.valueOf(now.get(Calendar.YEAR)) + "-" + String.format("%02d", (now.get(Calendar.MONTH) + 1)) + "-" + String.format("%02d", now.get(Calendar.DAY_OF_MONTH));
                        time += " " + String.valueOf(now.get(Calendar.HOUR_OF_DAY)) + ":" + String.valueOf(now.get(Calendar.MINUTE)) + ":" + String.valueOf(now.get(Calendar.SECOND));

                        // An update keeps the existing sts and estatus; an insert sets both to
                        // 'P', so a new record stays editable.
                        if (RecordID > 0) {
                            Db.execSQL("UPDATE sman_log SET DTIME=?,MSG=?,CUS_ID=?,PCATG=? WHERE ID=?", new String[]{time, edRepottxt.getText().toString(), party, category, String.valueOf(RecordID)});
                        } else {
                            Db.execSQL("INSERT INTO sman_log(DTIME,MSG,CUS_ID,PCATG,STS,ESTATUS)VALUES(?,?,?,?,'P','P')", new String[]{time, edRepottxt.getText().toString(), party, category});
                        }

                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                    break;
                case R.id.btnCancel :
                    onBackPressed();

                    break;
            }
        } catch (Exception e) {
            // Any failure in a handler is only logged, leaving the activity open.
            Log.d("CustomerProblems.onClick", e.toString());
        }
    }

    @Override
    public void onBackPressed() {
        // Cancel and the error path also come here, and RESULT_CANCELED keeps the list screen from
        // reloading.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
