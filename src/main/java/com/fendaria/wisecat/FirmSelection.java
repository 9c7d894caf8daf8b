/*
 * Shows the firms from the local firms table as table rows with one button each, and handles a tap
 * as the firm choice. A tap marks the firm active, fills the three NetMan URL templates with the
 * firm code, replaces the stored URL rows in settings, calls initSettings, records the firm's id,
 * code and name in NetMan and finishes with RESULT_OK. Back finishes with RESULT_CANCELED and
 * changes nothing.
 */
package com.fendaria.wisecat;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class FirmSelection extends ActivityEx {
    TableLayout tblFirms;

    TableDrawer tdFirms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firm_selection);

        tblFirms = (TableLayout) findViewById(R.id.tblFirms);
        // The callback reads columns by position, 0 as ID, 1 as FIRM and 2 as NAME, so the SELECT
        // column order must stay as written.
        tdFirms = new TableDrawer(FirmSelection.this.context, Db, "SELECT ID,FIRM,NAME FROM firms ORDER BY NAME", tblFirms, R.layout.lv_firm_selection, new TableDrawer.RowCallbacks() {
            @Override
            public void onRowDraw(TableRow row, Cursor crs) {
                try {
                    ((TextView) row.findViewById(R.id.tvFirmID)).setText(crs.getString(0));
                    ((TextView) row.findViewById(R.id.tvFirm)).setText(crs.getString(1));

                    Button btn = (Button) row.findViewById(R.id.btnFirm);

                    btn.setText(crs.getString(2));
                    // Each button gets its own listener holding its row, so a click reads the id
                    // and code of that row only.
                    btn.setOnClickListener(new onClickEvent(btn, row, tdFirms));
                } catch (Exception e) {
                    // A failure while filling one row is logged and leaves that row partly filled.
                    Log.d("Error", e.toString());
                }
            }
        });

        tdFirms.recordLimit = 0;
        // Called after the drawer is configured and its row callback set.
        tdFirms.draw();
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Listener for a firm button; it keeps the button and its table row so the click can read that
     * row's hidden id and code.
     */
    private class onClickEvent implements View.OnClickListener {
        private View view;
        private View row;
        private TableDrawer td;

        private onClickEvent(View v, View r, TableDrawer d) {
            view = v;
            row = r;
            td = d;
        }

        @Override
        public void onClick(View v) {
            // The check is made on the stored button rather than on the clicked view v.
            if (view.getId() == R.id.btnFirm) {
                try{
                    TextView tvFirmID = (TextView) row.findViewById(R.id.tvFirmID);
                    TextView tvFirm = (TextView) row.findViewById(R.id.tvFirm);

                    Db.execSQL("UPDATE firms SET ACTIVE='T' WHERE ID=?", new String[]{tvFirmID.getText().toString()});

                    // The {firm} placeholder of the URL templates is filled in, so a later pick in
                    // the same process (after Clear Data) gives that firm's URLs.
                    NetMan.HTTP_URL_I = NetMan.HTTP_URL_TEMPLATES[0].replace("{firm}", tvFirm.getText().toString());
                    NetMan.HTTP_URL_E = NetMan.HTTP_URL_TEMPLATES[1].replace("{firm}", tvFirm.getText().toString());
                    NetMan.HTTP_URL_U = NetMan.HTTP_URL_TEMPLATES[2].replace("{firm}", tvFirm.getText().toString());

                    // The old rows are deleted first so each of the three setting names ends up
                    // with exactly one row.
                    Db.execSQL("DELETE FROM settings WHERE sname in ('HTTP_URL_I','HTTP_URL_E','HTTP_URL_U')");
                    Db.execSQL("INSERT INTO settings(sname, svalue)VALUES('HTTP_URL_I', ?)", new String[]{NetMan.HTTP_URL_I});
                    Db.execSQL("INSERT INTO settings(sname, svalue)VALUES('HTTP_URL_E', ?)", new String[]{NetMan.HTTP_URL_E});
                    Db.execSQL("INSERT INTO settings(sname, svalue)VALUES('HTTP_URL_U', ?)", new String[]{NetMan.HTTP_URL_U});

                    // Runs after the three new settings rows are written.
                    initSettings();

                    NetMan.firmConfirmed = true;
                    // A non-numeric id throws here, after the URLs and settings are already
                    // changed and firmConfirmed is already true; the error reaches the toast
                    // below.
                    NetMan.firmID = Integer.parseInt(tvFirmID.getText().toString());
                    NetMan.firmCode = tvFirm.getText().toString();
                    NetMan.firmName = ((Button) view).getText().toString();

                    setResult(Activity.RESULT_OK);
                    finish();
                } catch(Exception e) {
                    // On any failure the message is toasted and the screen stays open for another
                    // pick.
                    ToastIt(e.toString());
                }
            }
        }
    }
}
