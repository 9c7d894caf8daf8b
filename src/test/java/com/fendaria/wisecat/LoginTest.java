/*
 * Drives the start-up path: the permission request, database creation, firm selection, salesman
 * sign-in, and a restart that reuses the active firm. pickFirm, signIn and home chain these steps
 * in the order the app needs them, and FieldTest reuses home for its setUp. Permissions are
 * granted before Login starts, so Login moves straight on to firm selection, whose result is
 * handed back by hand. Salesman names load in the background into the static Login.SMAN_NAMES,
 * which the tests wait on before signing in.
 */
package com.fendaria.wisecat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 to 3: start, firm selection, salesman login; and the login after a restart. */
public class LoginTest extends AppHost {
    @Before
    public void setUp() throws Exception {
        // Every test begins with fresh statics, and the app URLs point at the stub server.
        coldStart();
    }

    /** Picks the firm with the given code on FirmSelection and hands the result back to Login. */
    static Login pickFirm(String code) throws Exception {
        // Granted before start, so Login skips its permission request and asks for a firm straight
        // away.
        grantAll();
        Login login = start(Login.class, null);
        Intent pick = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(FirmSelection.class.getName(), pick.getComponent().getClassName());
        FirmSelection fs = start(FirmSelection.class, pick);
        TableLayout t = fs.findViewById(R.id.tblFirms);
        // Clicks the button on every row whose firm code matches; the rows come from the firms
        // table.
        for (int i = 0; i < t.getChildCount(); i++)
            if (((TextView) t.getChildAt(i).findViewById(R.id.tvFirm)).getText().toString().equals(code))
                t.getChildAt(i).findViewById(R.id.btnFirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(fs).getResultCode());
        // Hands FirmSelection's OK back to Login, which then activates the firm and loads its
        // salesmen.
        shadowOf(login).receiveResult(pick, Activity.RESULT_OK, null);
        return login;
    }

    /** Signs in as the first salesman of the list, with the password given. */
    static void signIn(Login login, String pwd) throws Exception {
        // The names arrive from the server in the background; until they are set, the user name
        // field has no list to show.
        until(() -> Login.SMAN_NAMES != null);
        login.findViewById(R.id.edUserName).performClick();
        // The user name field opens a list dialog, and position 0 picks the first salesman.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        ((TextView) login.findViewById(R.id.edPassword)).setText(pwd);
        login.findViewById(R.id.btnSignIn).performClick();
    }

    /** Firm ATOZ picked and salesman 101 signed in: the main screen. */
    static MainActivity home() throws Exception {
        Login login = pickFirm("ATOZ");
        signIn(login, "ravi123");
        until(login::isFinishing);
        return next(login, MainActivity.class);
    }

    @Test
    public void startAsksForPermissionsThenCreatesDatabaseAndStartsQueue() throws Exception {
        Login login = start(Login.class, null);
        // Without granted permissions, Login requests all of them at once.
        assertArrayEquals(PermissionManager.PERMISSIONS_ALL, shadowOf(login).getLastRequestedPermission().requestedPermissions);
        grantAll();
        int[] granted = new int[PermissionManager.PERMISSIONS_ALL.length];
        // An int array of zeros means every permission is granted, because PERMISSION_GRANTED is
        // 0.
        login.onRequestPermissionsResult(shadowOf(login).getLastRequestedPermission().requestCode, PermissionManager.PERMISSIONS_ALL, granted);
        Cursor c = ActivityEx.Db.rawQuery("SELECT FIRM FROM firms ORDER BY ID", null);
        // The database is created only after the grant, and the firms table is filled with four
        // rows.
        assertEquals(4, c.getCount());
        // The message queue service is started as soon as the database exists.
        assertEquals(Service_MessageQueue.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals(FirmSelection.class.getName(), shadowOf(login).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void firmPickActivatesFirmStoresUrlsAndLoadsSalesmen() throws Exception {
        pickFirm("ATOZ");
        Cursor c = ActivityEx.Db.rawQuery("SELECT FIRM FROM firms WHERE ACTIVE='T'", null);
        c.moveToFirst();
        assertEquals("ATOZ", c.getString(0));
        c = ActivityEx.Db.rawQuery("SELECT svalue FROM settings WHERE sname='HTTP_URL_I'", null);
        c.moveToFirst();
        // The firm's import URL is stored in settings, as the server base plus the firm code in
        // its path.
        assertEquals(server.base() + "wisedroid/ATOZ/importexport/import.php", c.getString(0));
        until(() -> Login.SMAN_NAMES != null);
        assertEquals("Ravi Kumar", Login.SMAN_NAMES[0]);
    }

    @Test
    public void wrongPasswordShowsErrorAndRightOneOpensHome() throws Exception {
        Login login = pickFirm("ATOZ");
        signIn(login, "wrong");
        TextView error = login.findViewById(R.id.tvLoginError);
        until(() -> error.getVisibility() == View.VISIBLE);
        // A wrong password leaves Login open and shows the error text.
        assertEquals("Invalid password...", error.getText().toString());
        ((TextView) login.findViewById(R.id.edPassword)).setText("ravi123");
        login.findViewById(R.id.btnSignIn).performClick();
        until(login::isFinishing);
        MainActivity home = next(login, MainActivity.class);
        assertEquals("Hi Ravi Kumar", ((TextView) home.findViewById(R.id.tvWelcome)).getText().toString());
        // the salesman is kept as logged in, his password is not
        assertEquals(1, FieldTest.count("SELECT count(*) FROM sman WHERE login='I' AND pwd IS NULL"));
    }

    @Test
    public void emptyListFromServerShowsNoData() throws Exception {
        // With no salesmen on the server, the firm pick must end in a dialog instead of a name
        // list.
        server.tables.get("sman").clear();
        pickFirm("ATOZ");
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "No Data found on the Server. Please contact Office."
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    @Test
    public void restartWithActiveFirmUsesStoredUrls() throws Exception {
        pickFirm("ATOZ");
        // A second cold start clears the statics but keeps the database, so the firm is still
        // active.
        coldStart();
        // Overwritten with an unresolved template, so the assertion below can only pass if Login
        // reloads the URL from settings.
        NetMan.HTTP_URL_I = NetMan.HTTP_URL_E = "https://vendor.example/{firm}";
        Login login = start(Login.class, null);
        // No firm selection is started, because a firm is already active.
        assertEquals(null, shadowOf(login).getNextStartedActivityForResult());
        assertEquals(server.base() + "wisedroid/ATOZ/importexport/import.php", NetMan.HTTP_URL_I);
        signIn(login, "ravi123");
        until(login::isFinishing);
        next(login, MainActivity.class);
    }
}
