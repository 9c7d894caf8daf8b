package com.fendaria.wisecat;

import static com.fendaria.wisecat.FieldTest.count;
import static com.fendaria.wisecat.FieldTest.ok;
import static com.fendaria.wisecat.FieldTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** Jobs 12, 23 and 24: the SMS queue, About with its update, and the Administrator screen. */
@Config(shadows = SystemTest.DividingSmsManager.class)
public class SystemTest extends AppHost {
    /**
     * The host's SMS part: Robolectric registers no SMS service and its SmsManager shadow does not
     * divide texts, so this one also divides them, 160 characters a part.
     */
    @Implements(SmsManager.class)
    public static class DividingSmsManager extends ShadowSmsManager {
        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            ArrayList<String> parts = new ArrayList<>();
            for (int i = 0; i < text.length(); i += 160) parts.add(text.substring(i, Math.min(text.length(), i + 160)));
            return parts;
        }
    }

    MainActivity home;

    @Before
    public void setUp() throws Exception {
        coldStart();
        home = LoginTest.home();
        shadowOf(app()).clearNextStartedActivities();
    }

    static String message() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Runs the queue once with the local clock at the given hour, until its run is done. */
    static void runQueueAt(int hour, BooleanSupplier done) throws Exception {
        TimeZone saved = TimeZone.getDefault();
        int offset = hour - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        offset = offset < -12 ? offset + 24 : offset > 14 ? offset - 24 : offset;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
        ServiceController<Service_MessageQueue> sc = Robolectric.buildService(Service_MessageQueue.class).create().startCommand(0, 1);
        try {
            until(done);
        } finally {
            sc.destroy();
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void queuedSmsIsSentOnlyBetweenSevenAndNineteenAndMarkedByItsReport() throws Exception {
        ActivityEx.Db.execSQL("INSERT INTO sms_q(msg_to,msg,msg_from,fromid,msg_status)VALUES('98 470-00001, 123','Paid 500','P',1,'P')");
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        Service_MessageQueue.Process_SMS_Queue = true;
        runQueueAt(3, () -> ShadowLog.getLogsForTag("Service_MessageQueue.processSMSQueue").stream().anyMatch(l -> l.msg.equals("Time is not in Queue Time")));
        assertNull(sms.getLastSentMultipartTextMessageParams());
        assertEquals(1, count("SELECT count(*) FROM sms_q WHERE msg_status='P'"));
        Service_MessageQueue.Process_SMS_Queue = true;
        runQueueAt(12, () -> sms.getLastSentMultipartTextMessageParams() != null);
        ShadowSmsManager.TextMultipartParams sent = sms.getLastSentMultipartTextMessageParams();
        assertEquals("9847000001", sent.getDestinationAddress());
        assertEquals(Arrays.asList("Paid 500"), sent.getParts());
        assertEquals(1, count("SELECT count(*) FROM sms_q WHERE msg_status='Q'"));
        sent.getSentIntents().get(0).send(Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("SELECT count(*) FROM sms_q WHERE msg_status='S'"));
    }

    @Test
    public void aboutFindsUpdateDownloadsItAndAsksToInstall() throws Exception {
        shadowOf(home).clickMenuItem(R.id.action_about);
        About about = next(home, About.class);
        assertEquals("WiseCat v4.0.11 (11)", text(about, R.id.tvNameVersion));
        server.tables.get("update").get(0).put("version", "11");
        about.findViewById(R.id.btnUpdate).performClick();
        until(() -> message().startsWith("You are using the latest version"));
        server.reset();
        // a wrong update URL: the check and the download say that they failed, and no install opens
        String url = NetMan.HTTP_URL_U;
        NetMan.HTTP_URL_U = server.base() + "nowhere/";
        about.findViewById(R.id.btnUpdate).performClick();
        until(() -> message().startsWith("Could not check for updates"));
        NetMan.HTTP_URL_U = url;
        about.findViewById(R.id.btnUpdate).performClick();
        until(() -> message().startsWith("New Version found"));
        NetMan.HTTP_URL_U = server.base() + "nowhere/";
        ok();
        until(() -> message().startsWith("Download failed"));
        assertNull(shadowOf(about).peekNextStartedActivity());
        NetMan.HTTP_URL_U = url;
        about.findViewById(R.id.btnUpdate).performClick();
        until(() -> message().startsWith("New Version found: 4.0.12, 2026-12-01"));
        assertTrue(message().endsWith("Faster import\nFixes in payment entry"));
        ok();
        until(() -> shadowOf(about).peekNextStartedActivity() != null);
        Intent install = shadowOf(about).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.fendaria.wisecat1.provider/root/sdcard/wisecat-4.0.12.apk", install.getDataString());
        assertEquals(new File("stubs/stubserver/update/wisecat-4.0.12.apk").length(), new File("/sdcard/wisecat-4.0.12.apk").length());
    }

    @Test
    public void clearDataDeletesDatabaseAndClosesTheApp() throws Exception {
        shadowOf(home).clickMenuItem(R.id.action_about);
        Intent i = shadowOf(home).getNextStartedActivityForResult().intent;
        About about = start(About.class, i);
        String db = ActivityEx.Db.getPath();
        about.findViewById(R.id.btnClearDataAndExit).performClick();
        ok();
        assertFalse(new File(db).exists());
        assertEquals(404, shadowOf(about).getResultCode());
        shadowOf(home).receiveResult(i, 404, null);
        assertTrue(home.isFinishing());
        // the process stays; the next start begins anew, and another firm picked gives its URLs
        LoginTest.pickFirm("BSK");
        assertEquals(4, count("SELECT count(*) FROM firms"));
        assertEquals(server.base() + "wisedroid/BSK/importexport/import.php", NetMan.HTTP_URL_I);
    }

    @Test
    public void administratorLogsInByDateOrSequenceAndSavesUrlsThatTheAppUses() throws Exception {
        shadowOf(home).clickMenuItem(R.id.action_about);
        About fromHome = next(home, About.class);
        fromHome.findViewById(R.id.btnAdmin).performClick();
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.CHINA); // a language whose short day names have two characters
        Administrator login = next(fromHome, Administrator.class);
        Locale.setDefault(locale);
        ((TextView) login.findViewById(R.id.edUser)).setText("FAdminRAtoZI");
        ((TextView) login.findViewById(R.id.edPass)).setText("1dss3india02");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("Invalid Login ID", message());
        LocalDate d = java.time.Instant.ofEpochMilli(org.robolectric.shadows.ShadowSystem.currentTimeMillis()).atZone(java.time.ZoneId.systemDefault()).toLocalDate();
        String s = d.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US).toUpperCase() + String.format("%02d%02d", d.getDayOfMonth(), d.getMonthValue());
        ((TextView) login.findViewById(R.id.edUser)).setText(s.charAt(0) + "Admin" + s.charAt(1) + "AtoZ" + s.charAt(2));
        ((TextView) login.findViewById(R.id.edPass)).setText(s.charAt(3) + "dss" + s.charAt(4) + "india" + s.substring(5, 7));
        login.findViewById(R.id.btnLogin).performClick();
        Intent entry = shadowOf(login).getNextStartedActivityForResult().intent;
        fromHome.findViewById(R.id.btnAdmin).performClick();
        Administrator other = next(fromHome, Administrator.class);
        for (int n = 0; n < 3; n++)
            for (int b : new int[]{R.id.button1, R.id.button2, R.id.button3}) other.findViewById(b).performClick();
        other.findViewById(R.id.btnLogin).performClick();
        assertEquals(entry.getStringExtra("pwd"), shadowOf(other).getNextStartedActivityForResult().intent.getStringExtra("pwd"));

        Administrator admin = start(Administrator.class, entry);
        assertEquals(NetMan.HTTP_URL_U, text(admin, R.id.edUpdate));
        String u = NetMan.HTTP_URL_U.replace("localhost", "127.0.0.1");
        ((TextView) admin.findViewById(R.id.edUpdate)).setText(u);
        admin.findViewById(R.id.btnSave).performClick();
        About about = start(About.class, null);
        assertEquals(u, NetMan.HTTP_URL_U);
        about.findViewById(R.id.btnUpdate).performClick();
        until(() -> message().startsWith("New Version found"));
    }
}
