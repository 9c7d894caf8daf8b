/*
 * Lists every feedback row in sman_log, newest first, showing customer name, time and message, and
 * opens CustomerProblems for a single record. Tapping a row passes that row's id, and the
 * new-feedback button passes 0 for a blank form. Both start the child with request code 1, and
 * onActivityResult re-runs the query only when the child returns RESULT_OK, so a cancel leaves the
 * list as it was.
 */
package com.fendaria.wisecat;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomerProblemsList extends ActivityEx {
    ListView lvFeedbacks;
    TextView tvNoData;

    ArrayList<ContentValues> alFeedbacks;

    CustomAdapter caFeedbacks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_problems_list);

        tvNoData = (TextView) findViewById(R.id.tvNoData);
        lvFeedbacks = (ListView) findViewById(R.id.lvFeedbacks);

        showFeedbackList();
    }
    private void showFeedbackList() {
        // The adapter and item-click listener are created once; later reloads reuse them and only
        // refill the rows.
        if (caFeedbacks == null) {
            alFeedbacks = new ArrayList<>();
            caFeedbacks = new CustomAdapter(this, R.layout.lv_feedback_list, R.id.tvId, alFeedbacks, new CustomAdapter.AdapterCallbacks() {
                @Override
                public View onItemView(int position, View view, ArrayList<ContentValues> list) {
                    TextView tvId = (TextView) view.findViewById(R.id.tvId);
                    TextView tvName = (TextView) view.findViewById(R.id.tvName);
                    TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
                    TextView tvProblem = (TextView) view.findViewById(R.id.tvProblem);

                    tvId.setText(list.get(position).getAsString("ID"));
                    tvName.setText(list.get(position).getAsString("name"));
                    tvTime.setText(list.get(position).getAsString("DTIME"));
                    tvProblem.setText(list.get(position).getAsString("MSG"));

                    return view;
                }
            });

            lvFeedbacks.setAdapter(caFeedbacks);
            lvFeedbacks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(context, CustomerProblems.class);
                    // The id is parsed to int because CustomerProblems reads an int extra; the
                    // request code 1 is not checked in onActivityResult.
                    intent.putExtra("id", Integer.parseInt(alFeedbacks.get(position).getAsString("ID")));
                    startActivityForResult(intent, 1);
                }
            });
        }

        // The same joins as the read-only detail screen but with no WHERE, so every row is listed,
        // ordered by the dtime text descending.
        String sql = "SELECT l.id,l.dtime,l.msg,c.description pcatg,l.cus_id,p.name,s.description sts,l.remark,l.estatus";
        sql += " FROM sman_log l";
        sql += " LEFT JOIN customer p ON p.id=l.cus_id";
        sql += " LEFT JOIN para c ON c.pcode=l.pcatg AND c.ptype='PBC'";
        sql += " LEFT JOIN para s ON s.pcode=l.sts AND s.ptype='STS'";
        sql += " ORDER BY l.dtime DESC";
        Cursor crs = Db.rawQuery(sql, null);

        caFeedbacks.setFromCursor(crs, true, false, true);
        // An empty result hides the list and shows the no-data message instead, and the reverse
        // when there are rows.
        tvNoData.setVisibility(crs.getCount() > 0 ? View.GONE : View.VISIBLE);
        lvFeedbacks.setVisibility(crs.getCount() <= 0 ? View.GONE : View.VISIBLE);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnNewFeedback :
                Intent intent = new Intent(this, CustomerProblems.class);
                intent.putExtra("id", 0);
                startActivityForResult(intent, 1);

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a save or delete in the child, signalled by RESULT_OK, triggers a reload.
        if (resultCode == Activity.RESULT_OK) {
            showFeedbackList();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
