/*
 * Drives the salesman's field jobs against the local database that an import fills from the stub
 * server's tables. Every test begins with the same setUp: a cold start, one route row moved to
 * tomorrow, a sign-in that reaches the home screen, and a full import that runs in the background
 * until it finishes. Screens are opened in one of two ways: through the app's buttons, picking up
 * the started intent with next, or directly with start and an intent built by hand. The tests
 * check the texts on screen, database rows through count, and the requests the server received.
 * Screens started for a result have their result handed back by hand with receiveResult.
 */
package com.fendaria.wisecat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

/** The jobs after sign-in, on data imported from the server stand-in. */
public class FieldTest extends AppHost {
    /**
     * The home screen reached in setUp; tests that click its buttons read the started screen back
     * from it.
     */
    MainActivity home;

    @Before
    public void setUp() throws Exception {
        // Resets the statics and URLs before the data is shaped, so the import below reads these
        // server tables.
        coldStart();
        // Station Road runs tomorrow only, so on any day today's route is Market Road alone.
        server.tables.get("route").get(1).put("days", LocalDate.now().plusDays(1).getDayOfWeek().toString().substring(0, 3));
        // Signs in through Login and firm selection; the database the import fills is created on
        // the way.
        home = LoginTest.home();
        home.findViewById(R.id.btnImport).performClick();
        ImportExport ie = next(home, ImportExport.class);
        ie.findViewById(R.id.btnImport).performClick();
        // The import runs off the main thread, so the main looper is idled until the screen closes
        // itself.
        until(ie::isFinishing);
        // Empties the queue of started screens, so a test's first next or getNextStartedActivity
        // sees only what that test started.
        shadowOf(app()).clearNextStartedActivities();
    }

    /**
     * Reads the first column of the first row as an int; it suits count and sum queries, and also
     * single values such as doc_no or rate, which are truncated to int.
     */
    static int count(String sql) {
        Cursor c = ActivityEx.Db.rawQuery(sql, null);
        c.moveToFirst();
        return c.getInt(0);
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Builds the intent a customer screen expects: the customer's id, name and phone as extras.
     */
    static Intent with(Class<?> c, int cusId, String name) {
        return new Intent(app(), c).putExtra("cus_id", cusId).putExtra("cus_name", name).putExtra("cus_phone", "9847000001");
    }

    /** Answers the dialog on screen with its positive button. */
    static void ok() {
        // Always clicks the most recent dialog, so it must be called right after the action that
        // shows it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's click may post work, so the looper is idled to let the dialog's action run
        // before the next assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void click(ListView lv, int pos) {
        // Builds a fresh row view from the adapter and passes the position as the id, because the
        // test never lays out the ListView.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
    }

    /** Home, Customers, the customer's row: the detail screen as the app opens it. */
    CustomerDetail detail(String name) throws Exception {
        // Going through the list, and not starting CustomerDetail directly, gives the detail
        // screen the intent the list actually builds.
        home.findViewById(R.id.btnCustomers).performClick();
        CustomerList cl = next(home, CustomerList.class);
        ListView lv = cl.findViewById(R.id.lvCustomers);
        // Looks up the row by the name shown, because the list's order and filter depend on
        // today's route.
        click(lv, at(lv, R.id.tvName, name));
        return next(cl, CustomerDetail.class);
    }

    @Test
    public void importFillsEveryTableFromServer() {
        // Each count is a row total from the server tables the import read; ledger is limited to
        // one customer's account code.
        assertEquals(5, count("SELECT count(*) FROM item"));
        assertEquals(3, count("SELECT count(*) FROM customer"));
        assertEquals(4, count("SELECT count(*) FROM outstandings"));
        assertEquals(5, count("SELECT count(*) FROM ledger WHERE accode=501"));
        assertEquals(3, count("SELECT count(*) FROM item_history"));
        assertEquals(1, count("SELECT count(*) FROM sman_log"));
        assertEquals(1, count("SELECT count(*) FROM run_dates"));
        // the server was told to clear the feedbacks the app took
        assertEquals(1, server.tables.get("sman_log").size());
    }

    @Test
    public void homeButtonsOpenScreensAndLogoutIsRefusedWhileDataWaits() throws Exception {
        // A fresh home screen, so that the route text is read from the data that has now been
        // imported.
        home = start(MainActivity.class, null);
        // Only Market Road is expected, because setUp moved Station Road's days to tomorrow.
        assertEquals("Market Road", text(home, R.id.tvRouteInfo));
        home.findViewById(R.id.btnCustomers).performClick();
        assertEquals(CustomerList.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // A pending order (estatus P) is data that has not yet been sent, so logout must do
        // nothing: no screen is started.
        ActivityEx.Db.execSQL("INSERT INTO order_master(pid,order_date,estatus,pname)VALUES(501,'2026-12-01','P','x')");
        shadowOf(home).clickMenuItem(R.id.action_logout);
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        // Marking the order as exported (E) lifts the block. Logout then starts Login and sets the
        // salesman's login flag to O.
        ActivityEx.Db.execSQL("UPDATE order_master SET estatus='E'");
        shadowOf(home).clickMenuItem(R.id.action_logout);
        assertEquals(Login.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, count("SELECT count(*) FROM sman WHERE login='O'"));
        shadowOf(home).clickMenuItem(R.id.action_about);
        // About is started for a result, so it is read from the for-result queue and not from
        // getNextStartedActivity.
        assertEquals(About.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void customerListShowsTodaysRouteOrAllAndSearches() throws Exception {
        CustomerList cl = start(CustomerList.class, null);
        ListView lv = cl.findViewById(R.id.lvCustomers);
        // Two customers are on today's route; ticking all customers adds the one whose route runs
        // tomorrow, for three.
        assertEquals(2, lv.getAdapter().getCount());
        cl.findViewById(R.id.cbAllCustomers).performClick();
        assertEquals(3, lv.getAdapter().getCount());
        ((TextView) cl.findViewById(R.id.edSrch)).setText("station");
        // onClick with a null view is how the test triggers the search; the query matches one
        // customer.
        cl.onClick(null);
        assertEquals(1, lv.getAdapter().getCount());
        click(lv, 0);
        // The single remaining row opens its customer, and the id is passed as the cus_id extra.
        assertEquals(503, shadowOf(cl).getNextStartedActivity().getIntExtra("cus_id", 0));
    }

    @Test
    public void customerDetailShowsCustomerStartsIntentsAndUpdatesLocation() throws Exception {
        // The detail screen needs only cus_id; the other fields are read from the customer table.
        CustomerDetail cd = start(CustomerDetail.class, new Intent(app(), CustomerDetail.class).putExtra("cus_id", 501));
        assertEquals("Sri Ganesh Auto Parts", text(cd, R.id.tvName));
        assertEquals("\u20B950000.00", text(cd, R.id.tvCreditLimit));
        // The address lines stay hidden until the more/less toggle is clicked.
        cd.findViewById(R.id.imgMoreLess).performClick();
        assertEquals(View.VISIBLE, cd.findViewById(R.id.tvAdrs1).getVisibility());
        // The phone and mail icons start ACTION-style intents whose data is the tel: or mailto:
        // URI of the customer's details.
        cd.findViewById(R.id.img01).performClick();
        assertEquals("tel:9847000001", shadowOf(cd).getNextStartedActivity().getDataString());
        cd.findViewById(R.id.img03).performClick();
        assertEquals("mailto:ganesh@example.com", shadowOf(cd).getNextStartedActivity().getDataString());
        cd.btnOSClick(null);
        assertEquals(PartyOS.class.getName(), shadowOf(cd).getNextStartedActivity().getComponent().getClassName());
        cd.btnUpdateLocationClick(null);
        // Confirms the dialog that asks whether to update the location before any fix is taken.
        ok();
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(9.95);
        l.setLongitude(76.25);
        // Feeds a GPS fix to the shadow LocationManager, as the device would after the request.
        shadowOf((LocationManager) cd.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(l);
        // The fix is posted to the server in the background, so the test waits until save_location
        // has arrived.
        until(() -> server.received.containsKey("save_location"));
        Map<String, String> got = server.received.get("save_location").get(0);
        assertEquals("501", got.get("accode"));
        assertEquals("9.95", got.get("pos_lat"));
        // The local customer row is only updated after the post, so this check waits too.
        until(() -> count("SELECT count(*) FROM customer WHERE id=501 AND pos_lat=9.95") == 1);
    }

    @Test
    public void visitIsVerifiedByOtpSentBySms() throws Exception {
        OTPValidation otp = start(OTPValidation.class, with(OTPValidation.class, 501, "Sri Ganesh Auto Parts"));
        // Confirms the dialog that sends the OTP; the SMS then shows up in the shadow SmsManager.
        ok();
        ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("9847000001", sms.getDestinationAddress());
        // Takes the digits of the sent text as the code. The wrong guess is chosen to differ from
        // it: for code 0000 it is 1111, otherwise 0000.
        String code = sms.getText().replaceAll("\\D", "");
        ((TextView) otp.findViewById(R.id.edDesc)).setText("0000".equals(code) ? "1111" : "0000");
        otp.findViewById(R.id.btnVerify).performClick();
        // A wrong code leaves the screen open; only the matching code finishes it.
        assertFalse(otp.isFinishing());
        ((TextView) otp.findViewById(R.id.edDesc)).setText(code);
        otp.findViewById(R.id.btnVerify).performClick();
        assertTrue(otp.isFinishing());
        CustomerDetail cd = start(CustomerDetail.class, new Intent(app(), CustomerDetail.class).putExtra("cus_id", 501));
        // A new detail screen reads the stored OTP state, so the visit button's label changes.
        assertEquals("Visit Verified", text(cd, R.id.btnVisited));
    }

    /**
     * Finds a table row by the text in the given view id; an AssertionError is thrown if no row
     * matches.
     */
    static TableRow row(TableLayout t, int id, String text) {
        for (int i = 0; i < t.getChildCount(); i++)
            if (((TextView) t.getChildAt(i).findViewById(id)).getText().toString().equals(text)) return (TableRow) t.getChildAt(i);
        throw new AssertionError("no row " + text);
    }

    @Test
    public void orderIsEnteredSavedListedEditedAndDeleted() throws Exception {
        CustomerDetail cd = detail("Sri Ganesh Auto Parts");
        cd.btnOrderClick(null);
        OrderEntry oe = next(cd, OrderEntry.class);
        TableLayout t = oe.findViewById(R.id.tblItems);
        // All five items are listed before any search; the search for brake leaves two.
        assertEquals(5, t.getChildCount());
        ((TextView) oe.findViewById(R.id.edItemSearch)).setText("brake");
        oe.onSearchClick(null);
        assertEquals(2, t.getChildCount());
        oe.onClearSearchClick(null);
        row(t, R.id.tvProduct, "EL-100").findViewById(R.id.btnPlus).performClick();
        // Clear drops the EL-100 line that plus had just added, so the totals go back to zero
        // lines.
        oe.onClearClick(null);
        assertEquals("Qty: 0 (from 0)", text(oe, R.id.tQty));
        row(t, R.id.tvProduct, "EP-100").findViewById(R.id.btnPlus).performClick();
        row(t, R.id.tvProduct, "EP-100").findViewById(R.id.btnPlus).performClick();
        ((TextView) row(t, R.id.tvProduct, "BP-200").findViewById(R.id.edQty)).setText("3");
        assertEquals("Qty: 5 (from 2)", text(oe, R.id.tQty));
        // With EP-100 at 250, 2 x 250 = 500, so BP-200's 3 units make up the other 255, at 85
        // each.
        assertEquals("Total Amt: 755.00", text(oe, R.id.tRate));
        // The toggle shows only the selected lines, which is two.
        oe.onbtnToggleClick(null);
        assertEquals(2, t.getChildCount());
        oe.onSaveClick(null);
        assertTrue(oe.isFinishing());
        assertEquals(2, count("SELECT count(*) FROM order_dtls"));
        // Reads doc_no as an int: the first order saved gets number 1.
        assertEquals(1, count("SELECT doc_no FROM order_master"));
        home.findViewById(R.id.btnOrder).performClick();
        Orders orders = next(home, Orders.class);
        ListView lv = orders.findViewById(R.id.lvItems);
        assertEquals(1, lv.getAdapter().getCount());
        click(lv, 0);
        // Tapping the saved order reopens OrderEntry in edit mode with its lines and prices
        // loaded.
        OrderEntry edit = next(orders, OrderEntry.class);
        assertEquals("#1", text(edit, R.id.tvDocNo));
        assertEquals("Qty: 5 (from 2)", text(edit, R.id.tQty));
        t = edit.findViewById(R.id.tblItems);
        assertEquals("250.00", ((TextView) row(t, R.id.tvProduct, "EP-100").findViewById(R.id.tvPrice)).getText().toString());
        // Ticking EL-100 adds a third line to the order being edited.
        row(t, R.id.tvProduct, "EL-100").findViewById(R.id.chkSelect).performClick();
        // a search hides lines of the order: they stay in it, and a line drawn shows its quantity
        ((TextView) edit.findViewById(R.id.edItemSearch)).setText("brake");
        edit.onSearchClick(null);
        assertEquals("3", ((TextView) row(t, R.id.tvProduct, "BP-200").findViewById(R.id.edQty)).getText().toString());
        edit.onSaveClick(null);
        // After saving, all three lines are stored, including BP-200, which the search had hidden.
        assertEquals(3, count("SELECT count(*) FROM order_dtls"));
        // EL-100 is item id 5 and is saved at its list rate of 45.
        assertEquals(45, count("SELECT rate FROM order_dtls WHERE iid=5"));
        // The Orders list from before is reused; the saved order is still its only row.
        click(lv, 0);
        edit = next(orders, OrderEntry.class);
        edit.onDeleteClick(null);
        ok();
        // Confirming delete removes the order master; the test checks the master table only.
        assertEquals(0, count("SELECT count(*) FROM order_master"));
    }

    @Test
    public void orderLineDiscountRemarksAndHistory() throws Exception {
        CustomerDetail cd = detail("Sri Ganesh Auto Parts");
        cd.btnOrderClick(null);
        OrderEntry oe = next(cd, OrderEntry.class);
        TableLayout t = oe.findViewById(R.id.tblItems);
        TableRow r = row(t, R.id.tvProduct, "EP-100");
        // A line must be selected before a discount or remarks can be applied to it.
        r.findViewById(R.id.chkSelect).performClick();
        r.findViewById(R.id.btnApplyDisc).performClick();
        // The discount screen is started for a result; its intent is taken from the for-result
        // queue and started by hand.
        Intent disc = shadowOf(oe).getNextStartedActivityForResult().intent;
        OrderEntryMore more = start(OrderEntryMore.class, disc);
        assertEquals("250.0", text(more, R.id.tvCurrentRate));
        ((TextView) more.findViewById(R.id.edDiscRate)).setText("");
        // An empty discount rate is rejected and the screen stays open.
        more.findViewById(R.id.btnSave).performClick();
        assertFalse(more.isFinishing());
        ((TextView) more.findViewById(R.id.edDiscRate)).setText("230");
        more.findViewById(R.id.btnSave).performClick();
        // Passes the discount screen's result back to OrderEntry, which updates the line's price
        // to 230.
        shadowOf(oe).receiveResult(disc, shadowOf(more).getResultCode(), shadowOf(more).getResultIntent());
        assertEquals("230.00", ((TextView) r.findViewById(R.id.tvPrice)).getText().toString());
        r.findViewById(R.id.btnRemarks).performClick();
        Intent rem = shadowOf(oe).getNextStartedActivityForResult().intent;
        more = start(OrderEntryMore.class, rem);
        ((TextView) more.findViewById(R.id.edTextDesc)).setText("urgent");
        more.findViewById(R.id.btnSave).performClick();
        // The remarks come back the same way. The test does not check the screen; it checks the
        // saved line's item_remarks.
        shadowOf(oe).receiveResult(rem, shadowOf(more).getResultCode(), shadowOf(more).getResultIntent());
        r.findViewById(R.id.btnPrevRate).performClick();
        ItemHistory ih = next(oe, ItemHistory.class);
        // Of the three imported history rows, two belong to EP-100 and this customer.
        assertEquals(2, ((ListView) ih.findViewById(R.id.lvitemhistory)).getAdapter().getCount());
        oe.onSaveClick(null);
        Cursor c = ActivityEx.Db.rawQuery("SELECT rate,ordr_disc,item_remarks FROM order_dtls", null);
        c.moveToFirst();
        assertEquals(230f, c.getFloat(0), 0.001);
        // A flat rate discount is stored as RATE in ordr_disc, beside the reduced rate.
        assertEquals("RATE", c.getString(1));
        assertEquals("urgent", c.getString(2));
    }

    @Test
    public void paymentIsDistributedSavedWithModeQueuedAndListed() throws Exception {
        CustomerDetail cd = detail("Sri Ganesh Auto Parts");
        cd.btnCollectionClick(null);
        PaymentEntry pe = next(cd, PaymentEntry.class);
        TableLayout t = pe.findViewById(R.id.tblBills);
        ((TextView) pe.findViewById(R.id.edUpdateAuto)).setText("");
        pe.btnUpdateAutoClick(null);
        assertEquals("Collection: 0.00/800.00", text(pe, R.id.tRate));
        ((TextView) pe.findViewById(R.id.edUpdateAuto)).setText("500");
        // The amount is spread over the bills in order: 300 settles B-1001, the remaining 200 goes
        // to B-1002, and B-1003 stays unticked.
        pe.btnUpdateAutoClick(null);
        assertEquals("300.0", ((TextView) row(t, R.id.tvbill, "B-1001").findViewById(R.id.edamt)).getText().toString());
        assertEquals("200.0", ((TextView) row(t, R.id.tvbill, "B-1002").findViewById(R.id.edamt)).getText().toString());
        assertFalse(((android.widget.CheckBox) row(t, R.id.tvbill, "B-1003").findViewById(R.id.cbSelect)).isChecked());
        assertEquals("Collection: 500.00/800.00", text(pe, R.id.tRate));
        // Saving passes the save button as the view and starts the pay mode screen for a result,
        // before anything is written.
        pe.btnSaveClick(pe.findViewById(R.id.btnSavebills));
        Intent mode = shadowOf(pe).getNextStartedActivityForResult().intent;
        PaymentEntryPayMode pm = start(PaymentEntryPayMode.class, mode);
        assertEquals("Sri Ganesh Auto Parts", text(pm, R.id.tvName));
        pm.findViewById(R.id.rbCheque).performClick();
        ((TextView) pm.findViewById(R.id.edChequeno)).setText("123456");
        pm.findViewById(R.id.btnSave).performClick();
        // Only once the mode's result comes back is the payment written and the entry screen
        // finished.
        shadowOf(pe).receiveResult(mode, shadowOf(pm).getResultCode(), shadowOf(pm).getResultIntent());
        assertTrue(pe.isFinishing());
        assertEquals(500, count("SELECT sum(amt) FROM payment_dtls"));
        // The master is found by its cheque number, and its ptype is expected to be 1 for the
        // cheque mode.
        assertEquals(1, count("SELECT ptype FROM payment_master WHERE cq_no='123456'"));
        // The receipt SMS is queued as pending in sms_q and is not sent here.
        Cursor c = ActivityEx.Db.rawQuery("SELECT msg_to,msg FROM sms_q WHERE msg_status='P'", null);
        c.moveToFirst();
        assertEquals("9847000001", c.getString(0));
        assertEquals("SManMate-New: Paymnt Rcpt#:1\nNet Amt: 500.0\nBills: B-1001,B-1002", c.getString(1));
        Payment list = start(Payment.class, null);
        ListView lv = list.findViewById(R.id.lvPaymentList);
        assertEquals(1, lv.getAdapter().getCount());
        click(lv, 0);
        PaymentEntry edit = next(list, PaymentEntry.class);
        // Clear empties the amounts of the reopened payment, leaving 0.00 of 800.00.
        edit.btnClearClick(null);
        assertEquals("Collection: 0.00/800.00", text(edit, R.id.tRate));
        edit.btnDeleteClick(null);
        // Confirming delete removes the payment's detail rows.
        ok();
        assertEquals(0, count("SELECT count(*) FROM payment_dtls"));
    }

    @Test
    public void partyOutstandingLedgerAndStockList() throws Exception {
        PartyOS os = start(PartyOS.class, with(PartyOS.class, 501, "Sri Ganesh Auto Parts"));
        // Shown as billed minus paid equals due.
        assertEquals("800.00-0.00=800.00", text(os, R.id.tvDue));
        // Sending the outstanding opens the SMS app with an smsto: URI and the text in the
        // sms_body extra.
        os.findViewById(R.id.btnSendOS).performClick();
        Intent sms = shadowOf(os).getNextStartedActivity();
        assertEquals("smsto:9847000001", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("Total: 800-0= \u20B9800/-"));
        Ledger ledger = start(Ledger.class, with(Ledger.class, 501, "Sri Ganesh Auto Parts"));
        ListView lv = ledger.findViewById(R.id.lvledger);
        assertEquals(5, lv.getAdapter().getCount());
        View last = lv.getAdapter().getView(4, null, lv);
        // The fifth ledger row is a credit of 200.00.
        assertEquals("Cr.200.00", ((TextView) last.findViewById(R.id.TxtCrt)).getText().toString());
        StockList sl = start(StockList.class, null);
        ListView items = sl.findViewById(R.id.lvStockList);
        assertEquals(5, items.getAdapter().getCount());
        // Excluding zero stock hides one of the five items.
        sl.findViewById(R.id.cbExcludeZeroStock).performClick();
        assertEquals(4, items.getAdapter().getCount());
        sl.onbtnPLineClick(null);
        // Picks the second product line in the dialog's list; the button shows its name, and the
        // list is filtered to its two items.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        assertEquals("Brake Parts", ((TextView) sl.findViewById(R.id.btnPLine)).getText().toString());
        assertEquals(2, items.getAdapter().getCount());
        View bulb = new StockListHolder(sl).first();
        assertEquals("BP-100", ((TextView) bulb.findViewById(R.id.tvItem)).getText().toString());
        // The net value of the first item of that line, as formatted by the stock list.
        assertEquals("347.20", ((TextView) bulb.findViewById(R.id.tvNet)).getText().toString());
    }

    /**
     * Holds the stock list's ListView and builds its first row without laying out the list.
     */
    static class StockListHolder {
        final ListView lv;
        StockListHolder(StockList sl) { lv = sl.findViewById(R.id.lvStockList); }
        View first() { return lv.getAdapter().getView(0, null, lv); }
    }

    @Test
    public void summariesTotalOrdersAndCollections() throws Exception {
        // Pending data is inserted directly, with fixed ids, so the summaries have known input.
        ActivityEx.Db.execSQL("INSERT INTO order_master(id,pid,order_date,estatus,pname)VALUES(1,501,'2026-12-01','P','Sri Ganesh Auto Parts')");
        ActivityEx.Db.execSQL("INSERT INTO order_dtls(oid,iid,qty,rate,iname)VALUES(1,1,3,12.5,'EP-100'),(1,4,2,4,'BP-200')");
        ActivityEx.Db.execSQL("INSERT INTO payment_master(id,pid,pay_date,ptype,estatus,pname)VALUES(1,502,'2026-12-01','0','P','Lakshmi Motors')");
        ActivityEx.Db.execSQL("INSERT INTO payment_dtls(payid,billid,amt)VALUES(1,9004,600)");
        home.findViewById(R.id.btnSummary).performClick();
        Summary s = next(home, Summary.class);
        assertEquals("\u20B9600.00", text(s, R.id.tvCash));
        assertEquals("1", text(s, R.id.tvCashCnt));
        // The order is 3 x 12.5 + 2 x 4 = 45.50; the collection is the one cash payment of 600.
        assertEquals("\u20B945.50", text(s, R.id.tvOrders));
        home.findViewById(R.id.btnPOC).performClick();
        OrderAndCollection oc = next(home, OrderAndCollection.class);
        assertEquals(2, ((TableLayout) oc.findViewById(R.id.tblOrderCollection)).getChildCount());
        assertEquals("\u20B945.50", text(oc, R.id.tvOrder));
        assertEquals("\u20B9600.00", text(oc, R.id.tvCollection));
        home.findViewById(R.id.btnIQC).performClick();
        ItemWiseSummary iw = next(home, ItemWiseSummary.class);
        // Two item lines, and the quantity total is 3 + 2 = 5.
        assertEquals(2, ((TableLayout) iw.findViewById(R.id.tblItemSummary)).getChildCount());
        assertEquals("5", text(iw, R.id.tvQtyTotal));
        // more rows than a page of 50: the totals cover the rows not drawn yet
        String n51 = "WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i+1 FROM n WHERE i<51) ";
        // 51 lines of qty 1 and rate 1 added to order 1 raise the quantity total to 5 + 51 = 56.
        ActivityEx.Db.execSQL(n51 + "INSERT INTO order_dtls(oid,iid,qty,rate,iname) SELECT 1,100+i,1,1,'X' FROM n");
        // 51 more payments with ids 101 to 151, each for its own party.
        ActivityEx.Db.execSQL(n51 + "INSERT INTO payment_master(id,pid,pay_date,ptype,estatus,pname) SELECT 100+i,600+i,'2026-12-01','0','P','P' FROM n");
        // Each new payment pays 1, so collections become 600 + 51 = 651, and orders 45.50 + 51 =
        // 96.50.
        ActivityEx.Db.execSQL(n51 + "INSERT INTO payment_dtls(payid,billid,amt) SELECT 100+i,9004,1 FROM n");
        home.findViewById(R.id.btnIQC).performClick();
        iw = next(home, ItemWiseSummary.class);
        assertEquals("56", text(iw, R.id.tvQtyTotal));
        home.findViewById(R.id.btnPOC).performClick();
        oc = next(home, OrderAndCollection.class);
        assertEquals("\u20B996.50", text(oc, R.id.tvOrder));
        assertEquals("\u20B9651.00", text(oc, R.id.tvCollection));
    }

    /** The position of the list's row that shows the text in the view id. */
    static int at(ListView lv, int id, String text) {
        // A linear search that builds every row's view; an AssertionError is thrown when no row
        // shows the text.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString().equals(text)) return i;
        throw new AssertionError("no row " + text);
    }

    /** Taps the list's row that shows the text and starts the entry screen it asks for. */
    static CustomerProblems open(CustomerProblemsList list, String text) {
        ListView lv = list.findViewById(R.id.lvFeedbacks);
        click(lv, at(lv, R.id.tvProblem, text));
        // The list starts the entry screen for a result; its intent is taken and the screen is
        // started by hand.
        Intent i = shadowOf(list).getNextStartedActivityForResult().intent;
        return start(CustomerProblems.class, i);
    }

    /** Hands the entry screen's result back to the list, as the app does when it closes. */
    static void back(CustomerProblemsList list, CustomerProblems cp) {
        // Only the result code is passed back, with a fresh intent and no data, so the list
        // reloads from the table.
        shadowOf(list).receiveResult(new Intent(app(), CustomerProblems.class), shadowOf(cp).getResultCode(), null);
    }

    @Test
    public void customerProblemsAreAddedEditedViewedAndDeleted() throws Exception {
        home.findViewById(R.id.btnProblems).performClick();
        CustomerProblemsList list = next(home, CustomerProblemsList.class);
        ListView lv = list.findViewById(R.id.lvFeedbacks);
        // The one feedback imported from the server's sman_log.
        assertEquals(1, lv.getAdapter().getCount());
        View first = lv.getAdapter().getView(0, null, lv);
        assertEquals("2026-11-28 10:15:00", ((TextView) first.findViewById(R.id.tvTime)).getText().toString());
        list.findViewById(R.id.btnNewFeedback).performClick();
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        CustomerProblems cp = start(CustomerProblems.class, add);
        ((android.widget.Spinner) cp.findViewById(R.id.spnParty)).setSelection(0);
        ((TextView) cp.findViewById(R.id.edRepottxt)).setText("Needs brake cable");
        cp.findViewById(R.id.btnSave).performClick();
        back(list, cp);
        // The saved feedback is added to the list as a second row.
        assertEquals(2, lv.getAdapter().getCount());
        CustomerProblems edit = open(list, "Needs brake cable");
        assertEquals("Needs brake cable", text(edit, R.id.edRepottxt));
        ((android.widget.Spinner) edit.findViewById(R.id.spnCategory)).setSelection(1);
        ((TextView) edit.findViewById(R.id.edRepottxt)).setText("Needs two brake cables");
        edit.findViewById(R.id.btnSave).performClick();
        back(list, edit);
        // The edit rewrites the existing row and does not add a new one.
        assertEquals(1, count("SELECT count(*) FROM sman_log WHERE msg='Needs two brake cables'"));
        CustomerProblems view = open(list, "Brake shoes delivered late");
        // A feedback the office has answered opens read-only, with its state and category shown.
        assertEquals("Reply from Office", text(view, R.id.tvState));
        assertEquals("Delivery delay", text(view, R.id.tvCategory));
        edit = open(list, "Needs two brake cables");
        // Delete asks for confirmation; ok() answers it before the result goes back.
        edit.findViewById(R.id.btnDelete).performClick();
        ok();
        back(list, edit);
        assertEquals(1, lv.getAdapter().getCount());
        // No pending feedback is left once the added row is deleted.
        assertEquals(0, count("SELECT count(*) FROM sman_log WHERE estatus='P'"));
    }

    @Test
    public void exportSendsPendingRowsAndServerResetClearsThem() throws Exception {
        // Seeds a pending order whose party name is not ASCII, to check that the text reaches the
        // server intact.
        ActivityEx.Db.execSQL("INSERT INTO order_master(id,pid,order_date,estatus,pname)VALUES(1,501,'2026-12-01','P','\u0D36\u0D4D\u0D30\u0D40 Ganesh')");
        ActivityEx.Db.execSQL("INSERT INTO order_dtls(oid,iid,qty,rate,iname)VALUES(1,1,3,12.5,'EP-100')");
        // A pending OTP record, sent in the same export run.
        ActivityEx.Db.execSQL("INSERT INTO otp(pid,otp_date,otp,otpstatus,estatus)VALUES(501,'2026-12-01',1234,'S','P')");
        home.findViewById(R.id.btnExport).performClick();
        ImportExport ie = next(home, ImportExport.class);
        // The export screen counts the pending orders and their customers before syncing.
        assertEquals("Orders: 1 Order(s) from 1 Customer(s).", text(ie, R.id.tvOrders));
        ie.findViewById(R.id.btnSyncToServer).performClick();
        // The sync posts in the background, and the screen finishes when it is done.
        until(ie::isFinishing);
        List<Map<String, String>> orders = server.received.get("save_order");
        assertEquals("101", orders.get(0).get("_sman"));
        // The order lines are sent as form fields with nested array keys, one per line and field.
        assertEquals("3", orders.get(0).get("dtls[0][qty]"));
        assertEquals("\u0D36\u0D4D\u0D30\u0D40 Ganesh", orders.get(0).get("pname"));
        assertEquals("1234", server.received.get("save_otp").get(0).get("otp"));
        // Exported rows are kept locally, marked E, until the server confirms it took them.
        assertEquals(1, count("SELECT count(*) FROM order_master WHERE estatus='E'"));
        // the next sync asks data_status: the server took the rows, so they go, and it is reset
        ImportStock is = start(ImportStock.class, null);
        // Confirms the stock import dialog, which first asks the server for data_status.
        ok();
        // The server reports it took the rows, so the exported orders are deleted locally before
        // the import goes on.
        until(() -> count("SELECT count(*) FROM order_master") == 0);
        until(is::isFinishing);
        assertEquals(0, count("SELECT count(*) FROM order_dtls"));
        // After the cleanup the server's data status is reset to 0.
        assertEquals("0", Http.fetchStr("cmd=data_status&sman=101"));
        // The items are imported again, and the five item rows remain.
        assertEquals(5, count("SELECT count(*) FROM item"));
    }
}
