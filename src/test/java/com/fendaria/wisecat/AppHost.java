package com.fendaria.wisecat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import stubserver.StubServer;

/**
 * The host's part: starts the server stand-in, points the app's server URLs at it (or at the
 * base in the system property server.base) and starts the app's screens as a device would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    static final String[] TEMPLATES = NetMan.HTTP_URL_TEMPLATES.clone();
    static final String VENDOR = "https://vendor.example/";
    static StubServer server;

    /** A cold start of the app: its statics as the process begins, URLs on the stand-in. */
    static void coldStart() throws Exception {
        server = StubServer.start(Integer.getInteger("stub.port", 0));
        server.reset();
        HttpsURLConnection.setDefaultHostnameVerifier(new DefaultHostnameVerifier());
        String base = System.getProperty("server.base", server.base());
        for (int i = 0; i < TEMPLATES.length; i++) NetMan.HTTP_URL_TEMPLATES[i] = TEMPLATES[i].replace(VENDOR, base);
        NetMan.HTTP_URL_I = NetMan.HTTP_URL_TEMPLATES[0];
        NetMan.HTTP_URL_E = NetMan.HTTP_URL_TEMPLATES[1];
        NetMan.HTTP_URL_U = NetMan.HTTP_URL_TEMPLATES[2];
        NetMan.firmConfirmed = false;
        NetMan.firmCode = NetMan.firmName = "";
        ActivityEx.DBInitialized = false;
        Login.SMAN_NAMES = null;
        Pref.prefObj = null;
        PermissionManager.mPermissionManager = null;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantAll() {
        shadowOf(app()).grantPermissions(PermissionManager.PERMISSIONS_ALL);
    }

    static <T extends Activity> T start(Class<T> c, Intent intent) {
        ActivityController<T> ac = Robolectric.buildActivity(c, intent == null ? new Intent(app(), c) : intent);
        return ac.setup().get();
    }

    /** Starts the screen that a has just started, with a's intent. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity a, Class<T> c) throws Exception {
        Intent i = shadowOf(a).getNextStartedActivity();
        if (i == null || !i.getComponent().getClassName().equals(c.getName())) fail("not started: " + c + " but " + i);
        return start(c, i);
    }

    /** Runs the main looper until the condition holds, while background tasks work. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    /** The texts that a screen shows, one line each. */
    static String shown(View v) {
        StringBuilder b = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            b.append(v.getClass().getSimpleName()).append(": ").append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(shown(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}
