/*
 * Lists customers from the local database with a search box and an all-customers checkbox, and
 * opens CustomerDetail for a tapped row. onClick builds the SQL filter and refills the
 * CustomAdapter, whose callback binds id, name and route. It runs once at start and again each
 * time it is used as a click handler.
 */
package com.fendaria.wisecat;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomerList extends ActivityEx {
    ListView lvCustomers;
    TextView tvNoData;
    CheckBox cbAllCustomers;
    EditText edSrch;
    CustomAdapter caCustomer;
    ArrayList<ContentValues> alCustomers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_list);

        tvNoData=findViewById(R.id.tvNoData);
        lvCustomers=findViewById(R.id.lvCustomers);
        edSrch=findViewById(R.id.edSrch);
        cbAllCustomers=findViewById(R.id.cbAllCustomers);

        alCustomers = new ArrayList<ContentValues>();

        // The callback reads the checkbox on every bind, so the route line shows only in
        // all-customers mode; a customer without a route row shows the text null, since the LEFT
        // JOIN yields SQL NULL.
        caCustomer=new CustomAdapter(this,R.layout.lv_customer_list,R.id.tvName,alCustomers,new CustomAdapter.AdapterCallbacks() {
            @Override
            public View onItemView(int record, View row, ArrayList<ContentValues> records) {
                TextView tvV;
                tvV=row.findViewById(R.id.tvId);tvV.setText(records.get(record).getAsString("id"));
                tvV=row.findViewById(R.id.tvName);tvV.setText(records.get(record).getAsString("name"));
                tvV=row.findViewById(R.id.tvRoute);tvV.setText(records.get(record).getAsString("rdate") + ", " + records.get(record).getAsString("route"));tvV.setVisibility(cbAllCustomers.isChecked()?View.VISIBLE:View.GONE);
                return row;
            }
        });
        lvCustomers.setAdapter(caCustomer);
        onClick(null);

        lvCustomers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getBaseContext(),CustomerDetail.class);
                // The id column arrives as a string and is parsed; positions line up with the rows
                // because setFromCursor adds no blank row.
                intent.putExtra("cus_id",Integer.parseInt(caCustomer.records.get(position).getAsString("id")));
                startActivity(intent);
            }
        });

    }
    public void onClick(View v){
        try {
            Cursor csrCustomer;
            String sFilter = FilterString(edSrch.getText().toString().trim(), new String[]{"c.name", "c.Address1", "c.Address2", "c.Address3"});
            // Unchecked, only customers whose rdate equals today's sDate are kept; checked, every
            // search match is shown.
            sFilter += (cbAllCustomers.isChecked()?"":" AND c.rdate='" + sDate + "' ");



            // c.id>0 drops rows with id 0 or lower, and GROUP BY c.cid leaves one row per cid,
            // ordered by name.
            csrCustomer = Db.rawQuery("SELECT c.id,c.name,c.address1,c.address2,c.address3,c.phone_number,c.emailid,  r.route,c.rdate FROM customer c  LEFT JOIN route r ON r.id=c.rid  WHERE c.id>0 " + sFilter + " GROUP BY c.cid ORDER BY c.name", null);

            // The empty-state text and the list swap visibility by result count.
            tvNoData.setVisibility(csrCustomer.getCount()>0?View.GONE:View.VISIBLE);lvCustomers.setVisibility(csrCustomer.getCount()>0?View.VISIBLE:View.GONE);

            // Clears old rows, adds no blank row and redraws; any SQL or view error is shown as a
            // toast instead.
            caCustomer.setFromCursor(csrCustomer,true,false,true);
        }catch(Exception ex){ToastIt(ex.toString());}
    }
}
