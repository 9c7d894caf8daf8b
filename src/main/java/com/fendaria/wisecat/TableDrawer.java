/*
 * Draws the rows of a SQL query into a TableLayout, one inflated TableRow per record, and hands
 * each row and the cursor to a RowCallbacks to fill in. When recordLimit is positive, rows are
 * drawn in batches of that size. A "Load More Records" row is appended while records remain, and
 * clicking it draws the next batch and removes the old button row. Data rows are tagged "listitem"
 * and the button row "showmore"; loop, showLoadMore and toArray use these tags to read back what
 * was drawn.
 */
package com.fendaria.wisecat;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

public class TableDrawer {

    /**
     * currentSet counts the batches drawn, lastRecord counts the rows drawn, and recordLimit is
     * the batch size, where 0 draws every record in one pass.
     */
    int currentSet=1,recordLimit=0,lastRecord=0;
    String SQL;
    Cursor cData;
    SQLiteDatabase Db;
    Context context;
    int tableRows;
    TableLayout table;
    TableRow tr;
    RowCallbacks rowCallbacks=null;
    LoadMoreCallbacks loadMoreCallbacks=null;

    /**
     * tableRow is a layout resource id that is inflated once for every drawn row.
     */
    public TableDrawer(Context context,SQLiteDatabase Db,String SQL,TableLayout t,int tableRow,RowCallbacks rowCallbacks) {
        this.context=context;
        this.Db=Db;
        this.SQL=SQL;
        this.table=t;
        this.tableRows=tableRow;
        this.rowCallbacks=rowCallbacks;
    }

    public interface RowCallbacks {
        void onRowDraw(TableRow tableRow,Cursor cursor);
    }

    public interface LoadMoreCallbacks {
        void onLoad(TableDrawer table);
    }

    /**
     * Re-runs the query from scratch, closes any earlier cursor, clears the table and draws the
     * first batch. getCount and drawIt depend on it having been called first.
     */
    public void draw() {
        currentSet=0;
        lastRecord=0;
        if (cData!=null) cData.close();
        cData=Db.rawQuery(SQL,null);
        table.removeAllViews();
        drawIt();
    }

    /**
     * The index of the current button row is taken before new rows are added. The batch is then
     * appended after that button row, and the old button row is removed at the saved index.
     */
    private void drawMore() {
        int h=table.getChildCount()-1;
        if (loadMoreCallbacks!=null) {
            loadMoreCallbacks.onLoad(this);
        }
        drawIt();
        table.removeViewAt(h);
    }

    /**
     * Each call counts toward lastRecord, which drawIt uses both to resume reading the cursor and
     * to end a batch.
     */
    public TableRow drawARow(String tag) {
        lastRecord++;
        LayoutInflater inflater = LayoutInflater.from(context);
        TableRow tableRow = (TableRow) inflater.inflate(tableRows, null);
        tableRow.setTag(tag);
        table.addView(tableRow);
        return tableRow;
    }

    private void drawIt() {
        if (getCount() > 0) {
            currentSet++;
            // Positions the cursor just before the first undrawn record; on the first batch
            // lastRecord is 0, so this is position -1 and moveToNext starts at row 0.
            cData.moveToPosition(lastRecord-1);
            while(cData.moveToNext()) {
                tr=drawARow("listitem");
                if (rowCallbacks!=null) {
                    rowCallbacks.onRowDraw(tr, cData);
                }
                if (recordLimit > 0) {
                    // With recordLimit 20, batch 1 stops after row 20 and batch 2 after row 40; a
                    // batch can end early when the cursor runs out.
                    if (lastRecord >= (recordLimit*currentSet)) {
                        tryDrawShowMore();
                        break;
                    }
                }
            }
        }
    }

    private void tryDrawShowMore() {
        // The button row is added only when undrawn records remain. It reuses the row layout with
        // its children removed and has a single button weighted to fill the row.
        if (lastRecord<getCount()) {
            LayoutInflater inflater = LayoutInflater.from(context);
            tr = (TableRow) inflater.inflate(tableRows, null);
            tr.removeAllViews();
            Button b = new Button(context);
            b.setText("Load More Records");
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawMore();
                }
            });
            tr.addView(b);
            tr.setTag("showmore");
            TableRow.LayoutParams truly_matchparent=new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.MATCH_PARENT);
            truly_matchparent.weight=1;
            b.setLayoutParams(truly_matchparent);
            table.addView(tr);
        }
    }

    /**
     * Total rows in the query result, not the rows drawn so far.
     */
    public long getCount() {
        return cData.getCount();
    }

    public interface LoopCallbacks {
        void onLoop(TableRow tableRow);
    }

    /**
     * Visits only the data rows and skips the load-more row.
     */
    public void loop(LoopCallbacks callbacks) {
        for(int i=0;i<table.getChildCount();i++) {
            tr=(TableRow) table.getChildAt(i);
            if (tr.getTag().toString().equalsIgnoreCase("listitem")) {
                if (callbacks!=null) {
                    callbacks.onLoop(tr);
                }
            }
        }
    }

    /**
     * Acts only when the last child is the load-more row; it is hidden with GONE, not removed.
     */
    public void showLoadMore(boolean show) {
        tr = (TableRow) table.getChildAt(table.getChildCount() - 1);
        if (tr==null) {return;}
        if (tr.getTag().toString().equalsIgnoreCase("showmore")) {
            tr.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns one Bundle per child row, including a load-more row, keyed by each child widget's
     * resource entry name. Check states are stored as "True" or "False", and other widgets store
     * their text.
     */
    public ArrayList<Bundle> toArray() {
        ArrayList<Bundle> list=new ArrayList<>();
        for(int i=0;i<table.getChildCount();i++) {
            String s="";
            int id=0;
            TableRow tr = (TableRow) table.getChildAt(i);
            list.add(new Bundle());
            for(int i1=0;i1<tr.getChildCount();i1++) {
                // Check boxes and radio buttons are TextViews too, so they are tested first.
                if (tr.getChildAt(i1) instanceof CheckBox) {
                    id=tr.getChildAt(i1).getId();
                    s=((CheckBox)tr.getChildAt(i1)).isChecked() ? "True" : "False";
                } else if (tr.getChildAt(i1) instanceof RadioButton) {
                    id=tr.getChildAt(i1).getId();
                    s=((RadioButton)tr.getChildAt(i1)).isChecked() ? "True" : "False";
                } else if (tr.getChildAt(i1) instanceof TextView) {
                    id=tr.getChildAt(i1).getId();
                    s=((TextView)tr.getChildAt(i1)).getText().toString();
                } else if (tr.getChildAt(i1) instanceof EditText) {
                    id=tr.getChildAt(i1).getId();
                    s=((EditText)tr.getChildAt(i1)).getText().toString();
                } else if (tr.getChildAt(i1) instanceof Button) {
                    id=tr.getChildAt(i1).getId();
                    s=((Button)tr.getChildAt(i1)).getText().toString();
                }
                // A widget without an id, such as the load-more button, has no entry name.
                if (id!=View.NO_ID) list.get(list.size() - 1).putString(context.getResources().getResourceEntryName(id), s);
            }
        }
        return list;
    }

}
