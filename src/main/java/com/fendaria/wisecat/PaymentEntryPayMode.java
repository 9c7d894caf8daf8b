/*
 * Shows a cash-or-cheque choice for one customer, prefilled from the launching intent's extras,
 * and returns the edited values as a result. onCreate fills the views and shows the cheque fields
 * only for cheque. onClick toggles those fields and opens a date picker. On save it writes
 * pay_type, cq_bank, cq_no, cq_date and pay_remark into the same intent before finishing, while
 * cancel finishes with RESULT_CANCELED.
 */
package com.fendaria.wisecat;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

public class PaymentEntryPayMode extends ActivityEx {
    RadioButton rbCash, rbCheque;
    TextView tvName;
    EditText edBank, edChequeno;
    Button btnDate;
    EditText edTextDesc;
    String partyname;
    int cus_id;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_entry_paymode);

        rbCash = (RadioButton) findViewById(R.id.rbCash);
        rbCheque = (RadioButton) findViewById(R.id.rbCheque);
        tvName = (TextView) findViewById(R.id.tvName);
        edBank = (EditText) findViewById(R.id.edBank);
        edChequeno = (EditText) findViewById(R.id.edChequeno);
        btnDate = (Button) findViewById(R.id.btnDate);
        edTextDesc = (EditText) findViewById(R.id.edTextDesc);

        partyname = getIntent().getStringExtra("cus_name");
        cus_id = getIntent().getIntExtra("cus_id", 0);
        tvName.setText(partyname);

        // A missing or non-positive pay_type selects cash and exactly 1 selects cheque, the same
        // 0/1 encoding that the save branch writes back.
        rbCash.setChecked(getIntent().getIntExtra("pay_type", 0) <= 0);
        rbCheque.setChecked(getIntent().getIntExtra("pay_type", 0) == 1);
        edBank.setText(getIntent().getStringExtra("cq_bank"));
        edChequeno.setText(getIntent().getStringExtra("cq_no"));
        btnDate.setText(getIntent().getStringExtra("cq_date"));
        edTextDesc.setText(getIntent().getStringExtra("pay_remark"));

        // Cheque details start visible only when cheque is selected, matching the toggling that
        // onClick does later.
        edChequeno.setVisibility(rbCheque.isChecked() ? View.VISIBLE : View.GONE);
        edBank.setVisibility(rbCheque.isChecked() ? View.VISIBLE : View.GONE);
        btnDate.setVisibility(rbCheque.isChecked() ? View.VISIBLE : View.GONE);
    }


    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rbCash:
                edChequeno.setVisibility(View.GONE);
                edBank.setVisibility(View.GONE);
                btnDate.setVisibility(View.GONE);
                break;
            case R.id.rbCheque:
                edChequeno.setVisibility(View.VISIBLE);
                edBank.setVisibility(View.VISIBLE);
                btnDate.setVisibility(View.VISIBLE);
                break;
            case R.id.btnSave:
                // Dispatches on the clicked view's id; the save branch stores the form into the
                // launching intent and returns it with RESULT_OK.
                setResult(RESULT_OK, getIntent());
                // Cheque maps to 1 and anything else to 0; bank, number and date are saved even
                // when cash is chosen and those fields are hidden.
                getIntent().putExtra("pay_type", rbCheque.isChecked() ? 1 : 0);
                getIntent().putExtra("cq_bank", edBank.getText().toString());
                getIntent().putExtra("cq_no", edChequeno.getText().toString());
                getIntent().putExtra("cq_date", btnDate.getText().toString());
                getIntent().putExtra("pay_remark", edTextDesc.getText().toString());
                finish();
                break;
            case R.id.btnDate:
                // The button text must be three hyphen-separated numbers, year first; the month
                // becomes the picker's zero-based index, so a stored month 3 opens the picker on
                // index 2.
                String[] sdate = btnDate.getText().toString().split("-");
                int y = Integer.parseInt(sdate[0]), m = Integer.parseInt(sdate[1])-1, d = Integer.parseInt(sdate[2]);
                DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Writes the picked date back in the same hyphenated form, adding 1 to the
                        // zero-based month and padding month and day to two digits so the next
                        // parse reads it back the same way.
                        btnDate.setText("" + year + "-" + String.format("%02d", monthOfYear + 1) + "-" + String.format("%02d", dayOfMonth));
                    }
                },  y, m, d);
                dpd.setTitle("Select Date");
                dpd.show();
                break;
            case R.id.btnCancel:
                // Nothing from the form is written into the intent on this path.
                setResult(RESULT_CANCELED, getIntent());
                finish();
                break;
        }
    }
}
