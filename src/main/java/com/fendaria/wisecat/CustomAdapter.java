/*
 * Adapts a list of ContentValues rows, filled from database cursors, to list and spinner views,
 * while a caller-supplied callback binds each row's fields. The adapter and its superclass share
 * the same records list, so setFromCursor and setRow change what the view shows, and
 * notifyDataSetChanged makes it redraw.
 */
package com.fendaria.wisecat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class CustomAdapter extends ArrayAdapter<ContentValues> {
    Context context;
    int groupid;
    AdapterCallbacks mAdapterCallbacks;
    public ArrayList<ContentValues> records;

    public interface AdapterCallbacks{
        View onItemView(int record, View row, ArrayList<ContentValues> records);
    }
    public CustomAdapter(Context ctx, int groupId, int id, ArrayList<ContentValues> records, AdapterCallbacks mAdapterCallbacks){
        super(ctx, groupId, id, records);
        context=ctx;
        this.groupid = groupId;
        this.records=records;
        this.mAdapterCallbacks = mAdapterCallbacks;
    }

    public void setOnView(AdapterCallbacks mAdapterCallbacks){
        this.mAdapterCallbacks = mAdapterCallbacks;
    }

    /**
     * Clears first when asked, then optionally adds one blank row, then appends each cursor row;
     * the cursor must still sit before its first row, since moveToNext starts from the current
     * position.
     */
    public void setFromCursor(Cursor csr, Boolean notifySetChanged, Boolean requireBlankRow, Boolean clearAllRowBeforeSet){
        if(clearAllRowBeforeSet)records.clear();
        if(requireBlankRow) {
            records.add(new ContentValues());
            // Keying the blank row with every column name means callbacks reading a column get an
            // empty string rather than null.
            for(int col = 0; col < csr.getColumnCount();col++){records.get(records.size()-1).put(csr.getColumnName(col), "");}
        }
        if(csr.getCount() > 0) {
            while (csr.moveToNext()) {
                setRow(csr);
            }
        }
        if(notifySetChanged) {
            this.notifyDataSetChanged();
        }
    }

    public void setRow(Cursor csr){
        records.add(new ContentValues());
        int rowNo=records.size()-1;
        for(int col = 0; col < csr.getColumnCount();col++){
            // Every value is read as a string; SQL NULL columns are stored as null.
            records.get(rowNo).put(csr.getColumnName(col), csr.getString(col));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a new row on each call and ignores convertView, so the callback always gets an
        // unfilled view.
        View row = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(groupid, parent, false);
        return mAdapterCallbacks.onItemView(position, row, records);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down entries use the same layout and callback as the closed view.
        return getView(position, convertView, parent);
    }
}
