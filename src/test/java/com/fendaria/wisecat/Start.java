package com.fendaria.wisecat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start command (README): runs the launcher activity, Login, under Robolectric against the
 * server stand-in, as a user who grants the permissions and picks the firm in -Dstart.firm.
 */
public class Start extends AppHost {
    @Test
    public void start() throws Exception {
        coldStart();
        grantAll();
        Login login = start(Login.class, null);
        Intent pick = shadowOf(login).getNextStartedActivityForResult().intent;
        FirmSelection fs = start(FirmSelection.class, pick);
        System.out.println("== " + fs.getTitle() + " ==\n" + shown(fs.getWindow().getDecorView()));
        TableLayout t = fs.findViewById(R.id.tblFirms);
        for (int i = 0; i < t.getChildCount(); i++)
            if (((TextView) t.getChildAt(i).findViewById(R.id.tvFirm)).getText().toString().equals(System.getProperty("start.firm", "ATOZ")))
                t.getChildAt(i).findViewById(R.id.btnFirm).performClick();
        shadowOf(login).receiveResult(pick, shadowOf(fs).getResultCode(), null);
        until(() -> Login.SMAN_NAMES != null);
        System.out.println("== " + login.getTitle() + " ==\n" + shown(login.getWindow().getDecorView()));
        System.out.println("Salesmen from the server: " + String.join(", ", Login.SMAN_NAMES));
    }
}
