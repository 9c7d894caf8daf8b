/*
 * Lets the user build or edit one customer's order by checking items in an item table, setting
 * quantities, rates and remarks, and saving the result to order_master and order_dtls. onCreate
 * reads the customer and the order id from the Intent, then loadItems draws the item rows and, for
 * a stored order, copies its saved lines into alSelectedItems. From then on alSelectedItems is the
 * working selection. Row listeners and the rate and remarks results from OrderEntryMore feed it
 * through addUpdateItemList, each redraw lays it over the rows, and calculateNet and onSaveClick
 * read only it. The shared allowChanges flag is cleared while code sets row values, so the
 * quantity and checkbox listeners react neither to each other nor to drawing.
 */
package com.fendaria.wisecat;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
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

import java.util.ArrayList;

/**
 * Screen state lives in these fields, and the row listener classes below are inner classes that
 * read and change them directly.
 */
public class OrderEntry extends ActivityEx {
    TextView tvParty,tvDocNo;
    TableLayout tblItems;
    Button btnSave,btnDel,btnToggle,btnPLine,btnSearch,btnClearSearch;
    EditText edItemSearch;
    /**
     * orderid is 0 for a new order; onSaveClick replaces it with the inserted row id, and every
     * later save or delete on this screen uses that id.
     */
    int cus_id,orderid;
    Cursor c;
    TableDrawer tdItems;

    /**
     * Product line code used as the item filter; an empty string means no filter. For a new order
     * it starts from the last choice kept in settings.
     */
    String currentPline="";
    /**
     * Index of the chosen entry in alPLine, passed to the single-choice dialog as its checked
     * item; -1 checks none, and it is -1 on opening even when currentPline was restored from
     * settings.
     */
    int iCurrentPline=-1;

    /**
     * Product lines read from the pline table, plus an extra first entry whose empty pline stands
     * for all lines.
     */
    ArrayList<ContentValues> alPLine;
    CustomAdapter caPLine;

    /**
     * Recomputed from alSelectedItems by calculateNet and checked by onSaveClick before anything
     * is written.
     */
    int totalQty=0,totalItems=0;
    float netRate=0;

    /**
     * Working selection: one ContentValues per checked item, found by its "id" key, with every
     * value kept as a string. It can hold items that are not drawn at the moment, and it alone
     * decides the totals and the lines saved.
     */
    ArrayList<ContentValues> alSelectedItems;

    /**
     * allowChanges is cleared while code sets row values, so the quantity and checkbox listeners
     * and addUpdateItemList ignore those changes. dataModified is set by user edits and decides
     * whether leaving asks for confirmation.
     */
    boolean allowChanges=true, dataModified=false;
    /**
     * Row whose Remarks or rate button opened OrderEntryMore; onActivityResult applies the result
     * to this row and then clears it.
     */
    View lastRow=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_entry);

        tvParty=(TextView)findViewById(R.id.tvParty);
        tvDocNo=(TextView)findViewById(R.id.tvDocNo);
        tblItems=(TableLayout)findViewById(R.id.tblItems);
        btnSave=(Button)findViewById(R.id.btnSave);
        btnDel=(Button)findViewById(R.id.btnDelete);
        btnToggle=(Button)findViewById(R.id.btnToggle);
        btnPLine=(Button)findViewById(R.id.btnPLine);
        btnSearch=(Button)findViewById(R.id.btnSearch);
        btnClearSearch=(Button)findViewById(R.id.btnClearSearch);
        edItemSearch=(EditText)findViewById(R.id.edItemSearch);

        // A missing cus_id or orderid extra reads as 0, and orderid 0 makes this a new order.
        cus_id=getIntent().getIntExtra("cus_id",0);
        tvParty.setText(getIntent().getStringExtra("cus_name"));

        orderid=getIntent().getIntExtra("orderid",0);

        // Delete is offered only for a stored order.
        btnDel.setVisibility(orderid>0?Button.VISIBLE:Button.INVISIBLE);


        alSelectedItems = new ArrayList<ContentValues>();

        if(orderid>0)
        {
            c=Db.rawQuery("select id,pid,order_date,estatus,doc_no " +
                            "from order_master where id="+String.valueOf(orderid)
                    ,null);
            c.moveToFirst();
            // Column 3 is estatus. Only an order with status "P", compared without case, may still
            // be saved or deleted; any other status leaves both buttons disabled and the order can
            // only be viewed.
            btnDel.setEnabled(c.getString(3).equalsIgnoreCase("P"));
            btnSave.setEnabled(c.getString(3).equalsIgnoreCase("P"));

            tvDocNo.setText("#" + c.getString(c.getColumnIndex("doc_no")));
            c.close();
        }
        else
        {
            // Only a new order restores the last product line filter, so a stored order opens with
            // all its items visible. The button text is changed only when a saved text exists.
            currentPline=getSetting("lastpline");
            if(!getSetting("lastplineText").equalsIgnoreCase(""))
                btnPLine.setText(getSetting("lastplineText"));

            // Shows the next document number from Pref; onSaveClick asks Pref again when it
            // inserts, so the saved doc_no comes from that later call.
            tvDocNo.setText("#"+String.valueOf(Pref.init(this).getNextNo(Pref.P_DOC_NO_ORDER)));
        }

        loadItems(true);

        alPLine=new ArrayList<ContentValues>();

        caPLine =new CustomAdapter(OrderEntry.this, R.layout.sp_list, R.id.textName, alPLine, new CustomAdapter.AdapterCallbacks() {
            @Override
            public View onItemView(int position, View view, ArrayList<ContentValues> list) {
                TextView t = (TextView) view.findViewById(R.id.textid);
                t.setText(list.get(position).getAsString("pline"));

                t = (TextView) view.findViewById(R.id.textName);
                t.setText(list.get(position).getAsString("pline") + " - " + list.get(position).getAsString("description"));

                return view;
            }
        });
        // The adapter is filled from the pline table sorted by description; the "All Product
        // Lines" entry is added after that at index 0, so picking it sets currentPline to an empty
        // string and clears the filter.
        c= query("SELECT pline,description FROM pline ORDER BY description",false);
        caPLine.setFromCursor(c,true,false,true);
        c.close();

        alPLine.add(0,new ContentValues());
        alPLine.get(0).put("pline","");
        alPLine.get(0).put("description", "All Product Lines");

        // Loading fills rows and lists, so the flag is reset to let onBackPressed treat the
        // freshly opened screen as unchanged.
        dataModified=false;
    }

    /**
     * Redraws the table from the item query with the current product line and search filters.
     * firstLoad true builds the TableDrawer with its row and load-more callbacks and reads this
     * order's saved lines; false reuses them and keeps the working selection from alSelectedItems.
     */
    public void loadItems(boolean firstLoad)
    {
        // Rows are filled with values while this is false, so listeners that read allowChanges
        // skip them and dataModified keeps its value.
        allowChanges=false;
        try
        {
            if(firstLoad)
            {
                // The row callback fills each drawn row. Hidden text views hold the id, the item's
                // own rate, the rate mode and the remarks, so addUpdateItemList and the buttons
                // can read them back from the row later.
                tdItems=new TableDrawer(context, Db, "", tblItems, R.layout.lv_order_entry_items, new TableDrawer.RowCallbacks() {
                    @Override
                    public void onRowDraw(TableRow row, Cursor c) {
                        try
                        {
                            TextView tvId=(TextView)row.findViewById(R.id.tvId);
                            tvId.setText(c.getString(c.getColumnIndex("id")));

                            TextView tvRateOrg=(TextView)row.findViewById(R.id.tvRateOrg);
                            tvRateOrg.setText(c.getString(c.getColumnIndex("rate_org")));

                            TextView tvOrdrDisc=(TextView)row.findViewById(R.id.tvOrdrDisc);
                            tvOrdrDisc.setText(c.getString(c.getColumnIndex("ordr_disc")));

                            TextView tvItemRemarks=(TextView)row.findViewById(R.id.tvItemRemarks);
                            tvItemRemarks.setText(c.getString(c.getColumnIndex("item_remarks")));

                            TextView tvProduct=(TextView)row.findViewById(R.id.tvProduct);
                            tvProduct.setText(c.getString(c.getColumnIndex("item")));

                            TextView tvPLine=(TextView)row.findViewById(R.id.tvPLine);
                            tvPLine.setText(c.getString(c.getColumnIndex("pline")));

                            TextView tvDesc=(TextView)row.findViewById(R.id.tvDesc);
                            tvDesc.setText(c.getString(c.getColumnIndex("item_desc")));

                            TextView tvPrice=(TextView)row.findViewById(R.id.tvPrice);
                            // A line of an existing order shows its saved rate; any other item,
                            // in a new order or added while editing, shows the item's own rate.
                            tvPrice.setText(ff(c.getString(c.getColumnIndex(c.getString(c.getColumnIndex("sel")).equalsIgnoreCase("T")?"rate":"rate_org"))));
                            // Green marks a "DISC" line; any other mode, including an empty or
                            // missing one, is shown in red.
                            tvPrice.setTextColor(tvOrdrDisc.getText().toString().equals("DISC")?Color.rgb(0,144, 32):Color.rgb(255, 32, 32));

                            TextView tvStock=(TextView)row.findViewById(R.id.tvStock);
                            tvStock.setText(c.getString(c.getColumnIndex("stock")));

                            EditText edQty=(EditText)row.findViewById(R.id.edQty);
                            edQty.setText(c.getString(c.getColumnIndex("qty")));


                            CheckBox chkSelect=(CheckBox)row.findViewById(R.id.chkSelect);
                            chkSelect.setChecked(c.getString(c.getColumnIndex("sel")).equalsIgnoreCase("T"));

                            // An item of the working selection is drawn as it stands there, so a
                            // later draw (product line, search, Show Selected, more rows) keeps it.
                            for(ContentValues item:alSelectedItems)
                                if(item.getAsString("id").equals(tvId.getText().toString()))
                                {
                                    tvOrdrDisc.setText(item.getAsString("ordr_disc"));
                                    tvItemRemarks.setText(item.getAsString("item_remarks"));
                                    tvPrice.setText(ff(item.getAsString("rate")));
                                    tvPrice.setTextColor(tvOrdrDisc.getText().toString().equals("DISC")?Color.rgb(0,144, 32):Color.rgb(255, 32, 32));
                                    edQty.setText(item.getAsString("qty"));
                                    chkSelect.setChecked(true);
                                }


                            // Listeners are attached only after the values are set, so filling the
                            // row does not fire them.
                            edQty.addTextChangedListener(new OnTextChange(edQty, row, tdItems));
                            chkSelect.setOnCheckedChangeListener(new OnCheckChange(chkSelect, row, tdItems));


                            Button btnPlus=(Button)row.findViewById(R.id.btnPlus);
                            Button btnMinus=(Button)row.findViewById(R.id.btnMinus);
                            Button btnPrevRate=(Button)row.findViewById(R.id.btnPrevRate);
                            Button btnRemarks=(Button)row.findViewById(R.id.btnRemarks);
                            Button btnApplyDisc=(Button)row.findViewById(R.id.btnApplyDisc);


                            btnPlus.setOnClickListener(new OrderEntry.onClickEvent(btnPlus,row, tdItems));
                            btnMinus.setOnClickListener(new OrderEntry.onClickEvent(btnMinus,row, tdItems));
                            btnPrevRate.setOnClickListener(new OrderEntry.onClickEvent(btnPrevRate,row, tdItems));
                            btnRemarks.setOnClickListener(new OrderEntry.onClickEvent(btnRemarks,row, tdItems));
                            btnApplyDisc.setOnClickListener(new OrderEntry.onClickEvent(btnApplyDisc,row, tdItems));


                            // trRow3 starts hidden; tapping the product name or the row itself
                            // toggles it through onClickEvent.
                            TableRow trRow3=(TableRow)row.findViewById(R.id.trRow3);
                            trRow3.setOnClickListener(new OrderEntry.onClickEvent(trRow3,row, tdItems));


                            trRow3.setVisibility(TableRow.GONE);

                            tvProduct.setOnClickListener(new OrderEntry.onClickEvent(tvProduct,row, tdItems));
                        }
                        catch(Exception e)
                        {
                            Log.d("Error",e.toString());
                        }
                    }
                }
                );

                // After more rows are added, focus moves to the quantity field of the table's
                // second-to-last child; any failure, such as that child having no edQty, is only
                // logged.
                tdItems.loadMoreCallbacks=new TableDrawer.LoadMoreCallbacks() {
                    @Override
                    public void onLoad(TableDrawer td) {
                        try
                        {
                            TableRow tr=(TableRow)td.table.getChildAt(td.table.getChildCount()-2);
                            EditText ed=(EditText)tr.findViewById(R.id.edQty);
                            ed.requestFocus();
                        }
                        catch (Exception e)
                        {
                            Log.d("Error",e.toString());
                        }
                    }
                };
            }

            String SQL;
            // A non-empty currentPline adds a product line condition; FilterString adds the search
            // condition over the item code and description columns.
            String conditions=(!currentPline.equalsIgnoreCase("")?" AND i.pline='"+currentPline+"'":"");
            conditions+=FilterString(edItemSearch.getText().toString().trim(),new String[]{"i.item","i.item_desc"});

            // The LEFT JOIN brings this order's saved quantity, rate, mode and remarks only on the
            // first load. Later loads join on oid '0' instead of the order id, so this order's
            // saved lines are not used and the row callback takes the current state from
            // alSelectedItems; otherwise an item unchecked since opening would show as checked
            // again. sel is 'T' when a quantity was joined and 'F' otherwise; for a stored order
            // the descending sort puts 'T' rows first.
            SQL="SELECT i.id,i.item,i.item_desc,i.rate AS rate_org,i.stock,IFNULL(od.qty,0) AS qty," +
                    "IFNULL(od.rate,0) AS rate,(CASE WHEN od.qty IS NULL THEN 'F' ELSE 'T' END) AS sel," +
                    "i.pline,od.ordr_disc,od.item_remarks " +
                    "FROM item i " +
                    "LEFT JOIN order_dtls AS od ON (od.iid=i.id AND od.oid='"+(firstLoad?String.valueOf(orderid):"0")+"') " +
                    "WHERE i.id>0 "+conditions+" " +
                    "ORDER BY "+(orderid>0?"(CASE WHEN od.qty IS NULL THEN 'F' ELSE 'T' END) desc,i.item,i.item_desc":"i.item,i.item_desc");

            tdItems.SQL=SQL;
            tdItems.recordLimit=50;
            tdItems.draw();

            /* loop through all rows of the query, collecting the selected items*/
            if(orderid>0 && firstLoad)
            {

                // The drawn table may hold only part of the result, so the same query runs again
                // outside TableDrawer to collect every saved line. For a stored order currentPline
                // is still empty here, so only the search text can narrow it. Each column is
                // copied as a string and a NULL column as null; a null ordr_disc is later saved as
                // "DISC".
                alSelectedItems.clear();
                Cursor cur= Db.rawQuery(SQL, null);
                if (cur.getCount() > 0)  //if something in result
                {
                    for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                        if(cur.getString(cur.getColumnIndex("sel")).equalsIgnoreCase("T"))
                        {
                            alSelectedItems.add(new ContentValues());
                            int index=alSelectedItems.size()-1;
                            for(int j=0; j<cur.getColumnCount(); j++)
                            {
                                alSelectedItems.get(index).put(cur.getColumnName(j), cur.getString(j));
                            }
                        }
                    }
                }
                cur.close();
            }
            // Totals follow the rebuilt selection; on a later load the selection is unchanged, so
            // the totals stay the same.
            calculateNet(); /*Calculate Net*/
        }
        catch (Exception e)
        {
            Log.d("LoadItem", e.toString());
        }
        // Also reached after a logged exception, so the listeners work again even when the load
        // failed.
        allowChanges=true;
    }

    /**
     * Request 1 comes from the rate button and request 2 from the Remarks button, both opening
     * OrderEntryMore for lastRow. Any other request or result code leaves the row unchanged.
     */
    @Override
    public void onActivityResult(int request,int result,Intent i)
    {
        try
        {
            switch(request)
            {
                case 1:	/*Discount Result*/

                    // Result 1 sets a fixed rate: mode "RATE" and the returned "rate" extra as the
                    // price, or 0 when that extra is missing.
                    if(result==1)
                    {
                        if(lastRow!=null)
                        {
                            TextView tvOrdrDisc=(TextView)lastRow.findViewById(R.id.tvOrdrDisc);
                            TextView tvPrice=(TextView)lastRow.findViewById(R.id.tvPrice);
                            tvOrdrDisc.setText("RATE");
                            tvPrice.setText(ff(String.valueOf(i.getDoubleExtra("rate", 0))));
                            // addUpdateItemList keeps the new price only when the row is checked;
                            // for an unchecked row the change stays on screen only, and the empty
                            // entry it adds is removed again.
                            addUpdateItemList(lastRow);
                            dataModified=true;
                            calculateNet(); /*Calculate Net*/
                        }

                    }
                    else if(result==5)
                    {
                        // Result 5 returns the row to the item's own rate with mode "DISC".
                        if(lastRow!=null)
                        {
                            TextView tvRateOrg=(TextView)lastRow.findViewById(R.id.tvRateOrg);
                            TextView tvOrdrDisc=(TextView)lastRow.findViewById(R.id.tvOrdrDisc);
                            TextView tvPrice=(TextView)lastRow.findViewById(R.id.tvPrice);

                            tvOrdrDisc.setText("DISC");
                            tvPrice.setText(ff(tvRateOrg.getText().toString()));

                            addUpdateItemList(lastRow);
                            dataModified=true;
                            calculateNet(); /*Calculate Net*/
                        }
                    }
                    break;
                case 2: /*Remarks*/
                    if(result==1)	/*Result ok*/
                    {
                        if(lastRow!=null)
                        {
                            TextView tvItemRemarks=(TextView)lastRow.findViewById(R.id.tvItemRemarks);
                            tvItemRemarks.setText(i.getStringExtra("remarks"));
                            addUpdateItemList(lastRow);
                            dataModified=true;
                        }
                    }
                    break;
            }
        }
        catch(Exception e)
        {
            Log.e("onActivityResult",e.toString());
        }
        finally
        {
            // Cleared whatever happened, so a later result without a new click before it does
            // nothing.
            lastRow=null;
        }

    }

    @Override
    public void onBackPressed() {
        // Neither dialog button saves: "No, Exit!" closes the screen and drops the changes, and
        // "Stay Here!" only closes the dialog so the user can press Save.
        if(!dataModified)
            finish();
        else {
            new AlertDialog.Builder(OrderEntry.this)
                    .setTitle("Confirm")
                    .setMessage("Changes not saved. Save it now?")
                    .setCancelable(true)
                    .setPositiveButton("No, Exit!",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    finish();
                                }
                            }
                    )
                    .setNegativeButton("Stay Here!", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        }
    }

	/*Product Line*/
    public void onbtnPLineClick(View v)
    {
        // The choice takes effect at once. The filter and its label are stored in settings, which
        // are read only when a new order opens, and the table is redrawn with firstLoad false so
        // checked items keep their state.
        AlertDialog.Builder b=new AlertDialog.Builder(this);
        b.setTitle("Select Product Line");
        b.setSingleChoiceItems(caPLine,iCurrentPline,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                iCurrentPline=which;
                currentPline=alPLine.get(iCurrentPline).getAsString("pline");
                btnPLine.setText(alPLine.get(iCurrentPline).getAsString("description"));
                setSetting("lastpline",currentPline);
                setSetting("lastplineText",alPLine.get(iCurrentPline).getAsString("description"));
                dialog.cancel();
                loadItems(false);
            }
        });
        b.create().show();
    }

    public void onSearchClick(View v)
    {
        // Redraws with the search text; checked items keep their state because it lives in
        // alSelectedItems, not in the rows.
        loadItems(false);
    }

    public void onClearSearchClick(View v)
    {
        edItemSearch.setText("");
        loadItems(false);
    }

    /**
     * The button's own label holds the mode. From "Show Selected" it switches to a view of only
     * alSelectedItems, with the filters and load-more disabled; from "Show All" it restores them
     * and redraws the filtered table. The second test reads the label just changed.
     */
    public void onbtnToggleClick(View v)
    {
        if(btnToggle.getText().toString().equalsIgnoreCase("Show Selected"))
        {
            btnPLine.setEnabled(false);
            btnSearch.setEnabled(false);
            btnClearSearch.setEnabled(false);
            edItemSearch.setEnabled(false);
            tdItems.showLoadMore(false);
            btnToggle.setText("Show All");
        }
        else
        {
            btnPLine.setEnabled(true);
            btnSearch.setEnabled(true);
            btnClearSearch.setEnabled(true);
            edItemSearch.setEnabled(true);
            tdItems.showLoadMore(true);
            btnToggle.setText("Show Selected");
        }
        if(btnToggle.getText().toString().equalsIgnoreCase("Show Selected"))
        {
            loadItems(false);
        }
        else
        {
            // Rows here are built straight from alSelectedItems instead of the query, so they
            // include checked items that the current filter would hide or that are not loaded yet.
            // currentSet and lastRecord of tdItems are reset before drawing.
            tdItems.table.removeAllViews();
            tdItems.currentSet=1;
            tdItems.lastRecord=0;

            for(int i=0;i<alSelectedItems.size();i++)
            {
                TableRow row=tdItems.drawARow("listitem");

                try
                {
                    TextView tvId=(TextView)row.findViewById(R.id.tvId);
                    tvId.setText(String.valueOf(alSelectedItems.get(i).getAsInteger("id")));

                    TextView tvRateOrg=(TextView)row.findViewById(R.id.tvRateOrg);
                    // rate_org is read back as a Double, so a stored "12", for example, shows as
                    // "12.0".
                    tvRateOrg.setText(String.valueOf(alSelectedItems.get(i).getAsDouble("rate_org")));

                    TextView tvOrdrDisc=(TextView)row.findViewById(R.id.tvOrdrDisc);
                    tvOrdrDisc.setText(alSelectedItems.get(i).getAsString("ordr_disc"));

                    TextView tvItemRemarks=(TextView)row.findViewById(R.id.tvItemRemarks);
                    tvItemRemarks.setText(alSelectedItems.get(i).getAsString("item_remarks"));

                    TextView tvProduct=(TextView)row.findViewById(R.id.tvProduct);
                    tvProduct.setText(alSelectedItems.get(i).getAsString("item"));

                    TextView tvPLine=(TextView)row.findViewById(R.id.tvPLine);
                    tvPLine.setText(alSelectedItems.get(i).getAsString("pline"));

                    TextView tvDesc=(TextView)row.findViewById(R.id.tvDesc);
                    tvDesc.setText(alSelectedItems.get(i).getAsString("item_desc"));

                    TextView tvPrice=(TextView)row.findViewById(R.id.tvPrice);
                    tvPrice.setText(ff(alSelectedItems.get(i).getAsString("rate")));
                    tvPrice.setTextColor(tvOrdrDisc.getText().toString().equals("DISC")?Color.rgb(0,144, 32):Color.rgb(255, 32, 32));

                    TextView tvStock=(TextView)row.findViewById(R.id.tvStock);
                    tvStock.setText(alSelectedItems.get(i).getAsString("stock"));

                    EditText edQty=(EditText)row.findViewById(R.id.edQty);
                    edQty.setText(alSelectedItems.get(i).getAsString("qty"));


                    CheckBox chkSelect=(CheckBox)row.findViewById(R.id.chkSelect);
                    chkSelect.setChecked(alSelectedItems.get(i).getAsString("sel").equalsIgnoreCase("T"));

                    // As in the row callback, listeners come after the values, so building these
                    // rows leaves alSelectedItems unchanged.
                    edQty.addTextChangedListener(new OnTextChange(edQty, row, tdItems));
                    chkSelect.setOnCheckedChangeListener(new OnCheckChange(chkSelect, row, tdItems));


                    Button btnPlus=(Button)row.findViewById(R.id.btnPlus);
                    Button btnMinus=(Button)row.findViewById(R.id.btnMinus);
                    Button btnPrevRate=(Button)row.findViewById(R.id.btnPrevRate);
                    Button btnRemarks=(Button)row.findViewById(R.id.btnRemarks);
                    Button btnApplyDisc=(Button)row.findViewById(R.id.btnApplyDisc);


                    btnPlus.setOnClickListener(new OrderEntry.onClickEvent(btnPlus,row, tdItems));
                    btnMinus.setOnClickListener(new OrderEntry.onClickEvent(btnMinus,row, tdItems));
                    btnPrevRate.setOnClickListener(new OrderEntry.onClickEvent(btnPrevRate,row, tdItems));
                    btnRemarks.setOnClickListener(new OrderEntry.onClickEvent(btnRemarks,row, tdItems));
                    btnApplyDisc.setOnClickListener(new OrderEntry.onClickEvent(btnApplyDisc,row, tdItems));

                    // In this view trRow2 is also hidden and made clickable, unlike in rows drawn
                    // by the query callback.
                    TableRow trRow2=(TableRow)row.findViewById(R.id.trRow2);
                    TableRow trRow3=(TableRow)row.findViewById(R.id.trRow3);
                    trRow2.setOnClickListener(new OrderEntry.onClickEvent(trRow2,row,tdItems));
                    trRow3.setOnClickListener(new OrderEntry.onClickEvent(trRow3,row,tdItems));
                    trRow2.setVisibility(TableRow.GONE);
                    trRow3.setVisibility(TableRow.GONE);

                    tvProduct.setOnClickListener(new OrderEntry.onClickEvent(tvProduct,row,tdItems));
                }
                catch(Exception e)
                {
                    // A failing row is logged and left as far as it was filled; the loop goes on
                    // with the next item.
                    Log.d("Error",e.toString());
                }
            }
        }

        calculateNet(); /*Calculate Net*/
    }

    public void onSaveClick(View v)
    {
        // These totals come from alSelectedItems, which holds every checked item, drawn or not.
        // Example: quantities 3 at 12.5 and 2 at 4 give totalItems 2, totalQty 5 and netRate 45.5.
        calculateNet();
        // Refuses to save when no item is checked, or when all checked quantities add up to 0.
        if(totalItems==0 || totalQty==0)
        {
            showMessage("Warning", "No records for saving...!");
        }
        else
        {
            try
            {
                // Status is written as "P" on every save, which keeps the order editable and
                // deletable when it is opened again.
                ContentValues cv=new ContentValues();
                cv.put("pid", cus_id);
                cv.put("order_date", sDate);
                cv.put("estatus", "P");
                cv.put("pname", tvParty.getText().toString());
                // A stored order keeps its doc_no. A new one takes the next number from Pref, is
                // inserted, and orderid then holds the new row id used for the detail lines below
                // and for any later save on this screen.
                if(orderid>0)
                    Db.update("order_master", cv, "id=" + String.valueOf(orderid), null);
                else
                {
                    cv.put("doc_no",Pref.init(this).getNextNo(Pref.P_DOC_NO_ORDER));
                    orderid=(int)Db.insert("order_master", "id", cv);
                    Pref.init(this).setNextNo(Pref.P_DOC_NO_ORDER);
                }

                // Detail lines are replaced as a whole: every saved line of the order is deleted,
                // then one line is inserted for each item of alSelectedItems, drawn or not.
                Db.execSQL("delete from order_dtls where oid='" + String.valueOf(orderid) + "'");

                for(ContentValues item:alSelectedItems)
                {
                    String ordrDisc=item.getAsString("ordr_disc");
                    // Values are bound as parameters; iname stores "item - description", and an
                    // empty or missing mode is saved as "DISC".
                    Db.execSQL("INSERT INTO order_dtls(oid,iid,Qty,rate,iname,ordr_disc,item_remarks)"
                            + "VALUES(?,?,?,?,?,?,?)",
                            new Object[]{ String.valueOf(orderid),
                                    item.getAsString("id"), item.getAsString("qty"), item.getAsString("rate"),
                                    item.getAsString("item") +" - "+ item.getAsString("item_desc"),
                                    ordrDisc==null||ordrDisc.equals("")?"DISC":ordrDisc, item.getAsString("item_remarks") });
                }

                // The screen closes before the toast is shown. An exception anywhere above is only
                // logged, and the screen stays open.
                finish();

                ToastIt("Order Saved...");
            } catch (Exception e)
            {
                Log.d("Error",e.toString());
            }
        }
    }

    /**
     * Unchecks every item and sets every drawn quantity to 0, marking the screen as changed so
     * that leaving asks first.
     */
    public void onClearClick(View v)
    {
        dataModified=true;
        // Stops the per-row listeners from running while each row is reset; the working selection
        // is emptied here instead, drawn rows or not.
        allowChanges=false;
        alSelectedItems.clear();
        // Only rows currently in the table are reset; items that are not drawn were already
        // dropped along with the list above.
        tdItems.loop(new TableDrawer.LoopCallbacks() {
            @Override
            public void onLoop(TableRow row) {
                CheckBox chkSelect=(CheckBox)row.findViewById(R.id.chkSelect);
                chkSelect.setChecked(false);

                EditText edQty=(EditText)row.findViewById(R.id.edQty);
                edQty.setText("0");
            }
        });
        allowChanges=true;

        calculateNet(); /*Calculate Net*/
    }

    /**
     * Runs only after confirmation: detail lines are deleted first, then the master row, and the
     * screen closes.
     */
    public void onDeleteClick(View v)
    {
        new AlertDialog.Builder(this)
                .setTitle("Confirm")
                .setMessage("Are you sure to delete this Order?")
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {

                                Db.execSQL("delete from order_dtls where oid="+String.valueOf(orderid));
                                Db.execSQL("delete from order_master where id="+String.valueOf(orderid));

                                finish();
                            }
                        }
                )
                .setNegativeButton("No", null)
                .setCancelable(true)
                .show();
    }

    /**
     * Copies one row's current on-screen values into alSelectedItems, or removes the row's item
     * from it, then refreshes the totals. The item is found by comparing its "id" entry, read as
     * an integer, with the row's hidden id. A missing item gets an empty entry at the end, which
     * is filled if the row is checked and removed otherwise; for example, unchecking item 7 that
     * was never selected leaves the list as it was.
     */
    public void addUpdateItemList(View row)
    {
        if(!allowChanges)
            return;

        TextView tvId= (TextView)row.findViewById(R.id.tvId);
        int thisId=Integer.parseInt(tvId.getText().toString());
        int index=-1;
        for(int i=0;i<alSelectedItems.size();i++)
        {
            if(alSelectedItems.get(i).getAsInteger("id")==thisId)
            {
                index=i;
                break;
            }
        }
        if(index==-1)
        {
            alSelectedItems.add(new ContentValues());
            index=alSelectedItems.size()-1;
        }

        CheckBox chkSelect=(CheckBox)row.findViewById(R.id.chkSelect);
        if(chkSelect.isChecked())
        {

            TextView tvRateOrg= (TextView)row.findViewById(R.id.tvRateOrg);
            TextView tvOrdrDisc=(TextView)row.findViewById(R.id.tvOrdrDisc);

            TextView tvItemRemarks=(TextView)row.findViewById(R.id.tvItemRemarks);

            TextView tvProduct=(TextView)row.findViewById(R.id.tvProduct);
            TextView tvPLine=(TextView)row.findViewById(R.id.tvPLine);
            TextView tvDesc=(TextView)row.findViewById(R.id.tvDesc);
            TextView tvPrice=(TextView)row.findViewById(R.id.tvPrice);
            TextView tvStock=(TextView)row.findViewById(R.id.tvStock);

            EditText edQty=(EditText)row.findViewById(R.id.edQty);

            // The entry is cleared and rewritten as a whole, so it always matches the row; "rate"
            // takes the displayed price text.
            alSelectedItems.get(index).clear();
            alSelectedItems.get(index).put("id",tvId.getText().toString());
            alSelectedItems.get(index).put("rate_org",tvRateOrg.getText().toString());
            alSelectedItems.get(index).put("ordr_disc", tvOrdrDisc.getText().toString());
            alSelectedItems.get(index).put("item_remarks",tvItemRemarks.getText().toString());
            alSelectedItems.get(index).put("item",tvProduct.getText().toString());
            alSelectedItems.get(index).put("pline",tvPLine.getText().toString());
            alSelectedItems.get(index).put("item_desc", tvDesc.getText().toString());
            alSelectedItems.get(index).put("rate", tvPrice.getText().toString());
            alSelectedItems.get(index).put("stock",tvStock.getText().toString());
            alSelectedItems.get(index).put("qty",edQty.getText().toString());
            alSelectedItems.get(index).put("sel","T");
        }
        else
            alSelectedItems.remove(index);

        calculateNet(); /*Calculate Net*/

    }

    /**
     * One instance per clickable view of a row: view is the clicked view, whose id picks the
     * action, and row gives access to the row's other fields.
     */
    private class onClickEvent implements View.OnClickListener
    {
        // for OnClickListener (Buttons and others)
        private View view,row;
        private TableDrawer td;

        private onClickEvent(View v,View r,TableDrawer t){
            this.view=v;
            this.row=r;
            this.td=t;
        }

        //Clicking handler of OnClickListener (Buttons and others)
        public void onClick(View v) {

            switch (view.getId())
            {
                case R.id.btnPlus:
                case R.id.btnMinus:
                    EditText edQty=(EditText)row.findViewById(R.id.edQty);
                    // An empty or non-numeric quantity counts as 0.
                    int i=0;
                    try
                    {
                        i=Integer.parseInt(edQty.getText().toString());
                    }
                    catch(Exception e)
                    {}

                    if(view.getId()==R.id.btnPlus)
                        edQty.setText(String.valueOf(i + 1));
                    else
                    {
                        // Minus never goes below 0: 3 gives 2, 0 gives 0, and -2 also gives 0.
                        edQty.setText(String.valueOf((i < 1 ? 1 : i) - 1));
                    }
                    edQty.requestFocus();
                    // Setting the text already ran OnTextChange, which checks the box for any
                    // quantity but 0, unchecks it at 0 and updates the list, so plus on 0 gives 1
                    // and checks the item; this call rewrites the same entry.
                    addUpdateItemList(row);
                    break;
                case R.id.btnPrevRate:
                    TextView tvId= (TextView)row.findViewById(R.id.tvId);
                    TextView tvProduct=(TextView)row.findViewById(R.id.tvProduct);
                    TextView tvDesc=(TextView)row.findViewById(R.id.tvDesc);

                    // Opens the item's history for this customer and item; nothing comes back to
                    // this screen.
                    Intent i1=new Intent( getBaseContext(), ItemHistory.class);
                    i1.putExtra("cus_id",cus_id);
                    i1.putExtra("cus_name",tvParty.getText().toString());
                    i1.putExtra("icode",Integer.parseInt(tvId.getText().toString()));
                    i1.putExtra("item_name",tvProduct.getText().toString()+" - "+tvDesc.getText().toString());
                    startActivity(i1);
                    break;


                case R.id.btnRemarks:
                    // lastRow tells onActivityResult which row the remark belongs to, and request
                    // code 2 selects the remarks case there.
                    lastRow=row;
                    TextView tvItemRemarks=(TextView)row.findViewById(R.id.tvItemRemarks);

                    Intent i2=new Intent(getBaseContext(),OrderEntryMore.class);
                    i2.putExtra("mode","remark");
                    i2.putExtra("remarks",tvItemRemarks.getText().toString());
                    startActivityForResult(i2,2);
                    break;


                case R.id.btnApplyDisc:
                    // Request code 1 selects the rate case in onActivityResult; both prices are
                    // sent parsed as doubles, so a price text that does not parse throws here.
                    lastRow=row;
                    TextView tvRateOrg=(TextView)row.findViewById(R.id.tvRateOrg);
                    TextView tvPrice=(TextView)row.findViewById(R.id.tvPrice);

                    Intent i3=new Intent(getBaseContext(),OrderEntryMore.class);
                    i3.putExtra("mode","disc");
                    i3.putExtra("rate_org", Double.parseDouble(tvRateOrg.getText().toString()));
                    i3.putExtra("rate", Double.parseDouble(tvPrice.getText().toString()));
                    startActivityForResult(i3,1);
                    break;

                // Showing or hiding trRow3 changes no data.
                case R.id.tvProduct:
                case R.id.trRow2:
                case R.id.trRow3:
                    TableRow trRow3=(TableRow)row.findViewById(R.id.trRow3);
                    trRow3.setVisibility(trRow3.getVisibility()==TableRow.GONE?TableRow.VISIBLE:TableRow.GONE);
                    break;
            }
        }
    }

    /**
     * Keeps the checkbox in step with the typed quantity: any number other than 0 checks it, and 0
     * or text that is not a number unchecks it.
     */
    private class OnTextChange implements TextWatcher {
        // for TextChangedListener of editext
        private View view,row;
        private TableDrawer td;

        private OnTextChange(View v,View r, TableDrawer t) {
            this.view=v;
            this.row=r;
            this.td=t;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if(!allowChanges)
                return;

            // Cleared before setChecked so OnCheckChange returns at once; otherwise it would reset
            // the quantity to "1" or "0", and typing 5 would end as 1.
            allowChanges=false;
            try
            {
                dataModified=true;

                String str=s.toString();
                int qty=0;
                try
                {
                    qty=Integer.parseInt(str);
                }
                catch(Exception e){}

                CheckBox chkSelect=(CheckBox)row.findViewById(R.id.chkSelect);
                chkSelect.setChecked(qty!=0);
            }
            catch(Exception e)
            {}
            // Restored before addUpdateItemList, which does nothing while the flag is clear.
            allowChanges=true;
            addUpdateItemList(row);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }
    }

    /**
     * Checking an item sets its quantity to 1, and unchecking it sets the quantity to 0.
     */
    private class OnCheckChange implements CheckBox.OnCheckedChangeListener {
        // for CheckedListener of Checkbox
        private View view,row;
        private TableDrawer td;

        private OnCheckChange(View v,View r, TableDrawer t) {
            this.view=v;
            this.row=r;
            this.td=t;
        }

        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            if(!allowChanges)
                return;
            // Blocks OnTextChange while the quantity is set; otherwise it would set the box again
            // and call addUpdateItemList a second time.
            allowChanges=false;

            try
            {
                dataModified=true;

                EditText edQty=(EditText)row.findViewById(R.id.edQty);
                edQty.setText(buttonView.isChecked()?"1":"0");
                edQty.requestFocus();

            }
            catch(Exception e){}
            allowChanges=true;

            addUpdateItemList(row);
        }

    }

    /**
     * Sums over alSelectedItems, not the drawn rows: totalItems counts entries, totalQty adds each
     * quantity, and netRate adds rate times quantity, narrowed to float. An entry with rate "12.5"
     * and qty "3" adds 37.5. If any entry's qty or rate is not a number, ContentValues returns
     * null, unboxing throws, the error is logged, and the labels keep their previous text.
     */
    public void calculateNet()
    {
        try
        {
            totalQty=0;
            totalItems=0;
            netRate=0;
            for(int i=0;i<alSelectedItems.size();i++)
            {
                totalItems++;
                totalQty +=alSelectedItems.get(i).getAsInteger("qty");
                netRate +=alSelectedItems.get(i).getAsDouble("rate")*alSelectedItems.get(i).getAsInteger("qty");
            }

            ((TextView)findViewById(R.id.tQty)).setText("Qty: " + String.valueOf(totalQty)+" (from "+ String.valueOf(totalItems)+")");
            ((TextView)findViewById(R.id.tRate)).setText("Total Amt: " + ff(netRate));
        }
        catch(Exception e)
        {
            Log.d("CalculateNet", e.toString());
        }
    }


}
