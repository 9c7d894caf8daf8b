/*
 * Shows stock items from the item table, filtered by search text over item and item_desc, by
 * product line and optionally by positive stock. A dialog of product lines lists "All Product
 * Lines" first and then the pline table sorted by description. The chosen line is saved with
 * setSetting and restored on the next create. onClick rebuilds the query from the current search
 * text, product line and check box each time it runs and reloads the list adapter.
 */
package com.fendaria.wisecat;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class StockList extends ActivityEx {

    TextView tvNoData;
    EditText edSearch;
    ListView lvStockList;
    CheckBox cbExcludeZeroStock;
    ArrayList<ContentValues> alStockList;
    CustomAdapter caStockList;
    CustomAdapter caPLine;
    Button btnPLine;
    ArrayList<ContentValues> alPLine;
    /**
     * Position of the chosen entry in alPLine; 0 is the "All Product Lines" entry added in
     * onCreate.
     */
    int iCurrentPline = 0;
    /**
     * An empty string means no product-line filter; any other value is bound as the pline argument
     * in onClick.
     */
    String currentPline = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_list);
        tvNoData=(TextView) findViewById(R.id.tvNoData);
        lvStockList = (ListView) findViewById(R.id.lvStockList);
        edSearch= (EditText) findViewById(R.id.edSearch);
        btnPLine= (Button) findViewById(R.id.btnPLine);
        cbExcludeZeroStock = (CheckBox) findViewById(R.id.cbExcludeZeroStock);
        alStockList =new ArrayList<ContentValues>();
        // Each row shows the stored rate and a net rate that includes tax as a percentage. For
        // example, rate 100 with tax 18 gives 100 × (1 + 18/100) = 118.
        caStockList =new CustomAdapter(this,R.layout.lv_stock_list,R.id.tvItem, alStockList, new CustomAdapter.AdapterCallbacks() {
            @Override
            public View onItemView(int position, View v, ArrayList<ContentValues> list) {
                ((TextView) v.findViewById(R.id.tvItem)).setText(list.get(position).getAsString("item"));
                ((TextView) v.findViewById(R.id.tvDesc)).setText(list.get(position).getAsString("item_desc"));
                ((TextView) v.findViewById(R.id.tvPline)).setText(list.get(position).getAsString("pline"));
                ((TextView) v.findViewById(R.id.tvStock)).setText(list.get(position).getAsString("stock"));
                ((TextView) v.findViewById(R.id.tvRate)).setText(ff(list.get(position).getAsString("rate")));
                ((TextView) v.findViewById(R.id.tvNet)).setText(ff(list.get(position).getAsFloat("rate")*(1+(list.get(position).getAsFloat("tax")/100))));
                return v;
            }
        });
        lvStockList.setAdapter(caStockList);
        lvStockList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // Restores the last chosen product line so the first load in onCreate uses it. The button
        // text is replaced only when a saved caption exists.
        currentPline=getSetting("lastpline");
        if (!getSetting("lastplineText").equalsIgnoreCase("")) {
            btnPLine.setText(getSetting("lastplineText"));
        }
        alPLine=new ArrayList<ContentValues>();
        caPLine=new CustomAdapter(this, R.layout.sp_list,R.id.textName,alPLine,
                new CustomAdapter.AdapterCallbacks() {
                    @Override
                    public View onItemView(int position, View v, ArrayList<ContentValues> list) {
                        ((TextView) v.findViewById(R.id.textid)).setText(list.get(position).getAsString("pline"));
                        ((TextView) v.findViewById(R.id.textName)).setText(list.get(position).getAsString("pline") + " - " + list.get(position).getAsString("description"));
                        return v;
                    }
                }
        );
        Cursor c = query("SELECT pline,description FROM pline ORDER BY description",false);
        caPLine.setFromCursor(c, false, false, true);
        // The "All" entry goes in after the cursor load, so it sits at index 0 ahead of the sorted
        // lines, and its empty pline turns the filter off.
        alPLine.add(0,new ContentValues());
        alPLine.get(0).put("pline","");
        alPLine.get(0).put("description","All Product Lines");
        caPLine.notifyDataSetChanged();
        // Runs the first query with whatever search text, saved line and check box state are
        // present at creation.
        onClick(null);
    }

    public void onbtnPLineClick(View v) {
        AlertDialog.Builder alertdialog = new AlertDialog.Builder(this);
        alertdialog.setTitle("Select Product Line");
        alertdialog.setSingleChoiceItems(caPLine, iCurrentPline,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Selecting an entry stores its index, code and caption, saves the code
                        // and caption, reloads the list and closes the dialog.
                        iCurrentPline = which;
                        currentPline=alPLine.get(iCurrentPline).getAsString("pline");
                        btnPLine.setText(alPLine.get(iCurrentPline).getAsString("description"));
                        setSetting("lastpline",currentPline);
                        setSetting("lastplineText", alPLine.get(iCurrentPline).getAsString("description"));
                        StockList.this.onClick(v);
                        dialog.cancel();
                    }
                });

        alertdialog.create().show();
    }

    public void onClick(View v) {
        try {
            // Other conditions are added to the search filter, each starting with AND.
            String Filter=FilterString(edSearch.getText().toString().trim(),new String[]{"item","item_desc"});
            // The argument array is null when no line is chosen, because the SQL then has no ?
            // placeholder.
            String[] args = currentPline.equalsIgnoreCase("") ? null : new String[]{currentPline};
            Filter=Filter+(currentPline.equalsIgnoreCase("") ? "" : " AND pline=?");
            Filter=Filter+(cbExcludeZeroStock.isChecked() ? " AND stock>0 " : "");
            // "ID>0" gives the WHERE clause a base condition, so every appended filter can start
            // with AND.
            String s = "SELECT id,item,item_desc,pline,stock,rate,tax FROM item WHERE ID>0 " + Filter + " ORDER BY item,item_desc";
            Cursor c = Db.rawQuery(s, args);
            // When there are no rows, the list is hidden and the no-data message is shown.
            tvNoData.setVisibility(c.getCount()>0 ? View.GONE: View.VISIBLE);
            lvStockList.setVisibility(c.getCount()>0 ? View.VISIBLE : View.GONE);
            caStockList.setFromCursor(c,true,false,true);
        } catch (Exception ex) {
            ToastIt(ex.toString());
        }
    }
}
