/*
 * Sends queued SMS messages from the sms_q table and records each send and delivery outcome back
 * into that table. A 30-second Timer task checks a static flag; when the flag is set and the hour
 * is inside the allowed window, processSMSQueue reads every row with status 'P', marks it 'Q' and
 * hands it to SmsManager. A sent receiver and a delivered receiver are registered per row, keyed
 * by the row id in their action names. They write 'S', 'F', 'D' or 'N' to the row when the radio
 * reports back.
 */
package com.fendaria.wisecat;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class Service_MessageQueue extends Service {

    Context context;
    /**
     * Gate for the timer task: a tick does nothing until this is true, and the tick clears it
     * before sending, so each true value allows exactly one pass over the queue. It is public and
     * static, so any code in the process can request a pass; nothing in this class sets it to
     * true.
     */
    public static boolean Process_SMS_Queue;
    SQLiteDatabase Db;
    /**
     * Runs the queue check on its own background thread, so processSMSQueue and its database calls
     * do not run on the main thread.
     */
    Timer tmrAlarm;

    @Override
    public void onCreate() {
        try {
            context = this;
            // The shared database handle is opened once per service instance and used by the queue
            // pass and both receivers.
            Db = ActivityEx.createDatabase(this);
            tmrAlarm = new Timer();
        } catch (Exception ex) {
            Log.e("Service_MessageQueue.onCreate" , ex.toString());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it works only as a started service.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startid) {
        context = this;
        // Each call to onStart adds another task to the same Timer, with no initial delay and a
        // 30000 ms period. onDestroy cancels all of them.
        tmrAlarm.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Log.i("Service_MessageQueue.processSMSQueue" , "Processing= " + String.valueOf(Process_SMS_Queue));
                if (Process_SMS_Queue) {
                    // Cleared before the hour check, so a request made outside the window is
                    // dropped rather than held until the window opens.
                    Process_SMS_Queue = false;
                    int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    // HOUR_OF_DAY runs 0 to 23, so sending is allowed from 07:00 through 19:59;
                    // for example, hour 20 fails the second test.
                    if (h > 6 && h < 20) {
                        try {
                            processSMSQueue();
                        } catch (Exception e) {}
                    } else {
                        Log.i("Service_MessageQueue.processSMSQueue" , "Time is not in Queue Time");
                    }
                }
            }
        },0,30000);
    }

    /**
     * Sends every row whose msg_status is 'P' and moves it through these statuses: 'Q' as soon as
     * it is picked up, back to 'P' if building or sending the message throws, and later 'S', 'F',
     * 'D' or 'N' from the receivers.
     */
    public void processSMSQueue() {
        try {
            Cursor c = Db.rawQuery("SELECT id,msg_to,msg,msg_from,fromid,msg_status FROM sms_q WHERE msg_status='P'", null);
            Log.i("processSMSQueue.count" , String.valueOf(c.getCount()));
            // An empty result closes the cursor and returns before any receiver is registered.
            if (c.getCount() <= 0) {c.close(); return;}
            while (c.moveToNext()) {
                try {
                    ContentValues cv = new ContentValues();
                    // The row is marked 'Q' before sending, so a second pass that starts before
                    // the radio reports back will not pick up the same row again.
                    cv.put("msg_status", "Q");
                    Db.update("sms_q", cv, "id=" + String.valueOf(c.getInt(c.getColumnIndex("id"))), null);
                } catch (Exception ex) {
                    try {
                        Log.e("processSMSQueue.c.Update.Q" , ex.toString());
                    } catch (Exception ex1) {
                        Log.e("processSMSQueue" , ex1.toString());
                        // The loop is abandoned only if even logging the failed update throws;
                        // otherwise the send is still attempted for this row.
                        break;
                    }
                }
                try {
                    String s = c.getString(c.getColumnIndex("msg_to"));
                    String msg = c.getString(c.getColumnIndex("msg"));
                    Log.i("processSMSQueue.to" , s);
                    Log.i("processSMSQueue.message" , msg);
                    // Only the first recipient in a comma-separated list is used, with spaces and
                    // dashes stripped. For example, "555-01 23, 555-0199" becomes "5550123".
                    if (s.contains(",")) {
                        s = s.split(",")[0];
                    }
                    s = s.replace(" ", "");
                    s = s.replace("-", "");
                    // If the number is empty after cleaning, nothing is sent and no receiver is
                    // registered, so the row stays at 'Q'.
                    if (!s.equals("")) {
                        SmsManager smsm = SmsManager.getDefault();
                        // Splits the text into segments that each fit one SMS. The sent and
                        // delivered lists get one PendingIntent per segment, as
                        // sendMultipartTextMessage expects.
                        ArrayList<String> parts = smsm.divideMessage(msg);
                        ArrayList<PendingIntent> sendPIList = new ArrayList<PendingIntent>(
                                parts.size());
                        ArrayList<PendingIntent> delPIList = new ArrayList<PendingIntent>(
                                parts.size());
                        // Putting the row id in the action names means each row's receivers hear
                        // only that row's broadcasts.
                        String ACTION_SMS_SENT = "SMS_SENT_" + c.getString(c.getColumnIndex("id"));
                        String ACTION_SMS_DELI = "SMS_DELIVERED_" + c.getString(c.getColumnIndex("id"));
                        for (int i=0;i<parts.size();i++) {
                            Intent send_intent = new Intent(ACTION_SMS_SENT);
                            Intent deli_intent = new Intent(ACTION_SMS_DELI);
                            send_intent.putExtra("QID" , c.getInt(c.getColumnIndex("id")));
                            send_intent.putExtra("TO" , s);
                            send_intent.putExtra("TOAST", c.getString(c.getColumnIndex("msg_status")).equals("P"));
                            deli_intent.putExtra("QID" , c.getInt(c.getColumnIndex("id")));
                            deli_intent.putExtra("TO" , s);
                            deli_intent.putExtra("TOAST", c.getString(c.getColumnIndex("msg_status")).equals("P"));
                            // All segments of one row use the same action and request code 0.
                            // PendingIntent matching ignores extras, so every segment gets the
                            // same PendingIntent.
                            sendPIList.add(PendingIntent.getBroadcast(getBaseContext(), 0,send_intent, 0));
                            delPIList.add(PendingIntent.getBroadcast(getBaseContext(), 0,deli_intent, 0));
                        }
                        // Both receivers are registered before sending, so a result that arrives
                        // immediately is not missed. Each one unregisters itself after its first
                        // broadcast.
                        registerReceiver(getSmsSentReceiver(), new IntentFilter(
                                ACTION_SMS_SENT));
                        registerReceiver(getSmsDeliveredReceiver(), new IntentFilter(
                                ACTION_SMS_DELI));
                        smsm.sendMultipartTextMessage(s, null, parts, sendPIList,
                                delPIList);
                    }
                } catch (Exception ex) {
                    try {
                        ContentValues cv = new ContentValues();
                        // Any exception while building or sending the message puts the row back to
                        // 'P', so the next pass retries it.
                        cv.put("msg_status", "P");
                        Db.update("sms_q", cv, "id=" + String.valueOf(c.getInt(c.getColumnIndex("id"))), null);
                    } catch (Exception ex1) {
                        try {
                            Log.e("processSMSQueue.c.Update.P" , ex1.toString());
                        } catch (Exception ex2) {
                            Log.e("processSMSQueue" , ex2.toString());
                            break;
                        }
                    }
                    try {
                        Log.e("processSMSQueue.c.Item" , ex.toString());
                    } catch (Exception ex1) {
                        Log.e("processSMSQueue" , ex1.toString());
                        break;
                    }
                }
            }
            // The cursor is closed only on the normal path. An exception escaping the loop goes to
            // the outer catch and is only logged.
            c.close();
        } catch (Exception ex) {
            Log.e("processSMSQueue" , ex.toString());
        }
    }

    /**
     * Sets S on RESULT_OK and F for any other result code.
     */
    public BroadcastReceiver getSmsSentReceiver() {
        // QID and TO come from the extras added in processSMSQueue. If TOAST is missing, a toast
        // is shown. The row is updated and the receiver is unregistered only after the switch has
        // picked the status.
        return new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                try {
                    int QID = intent.getIntExtra("QID" , 0);
                    String s = intent.getStringExtra("TO");
                    boolean showToast=intent.getBooleanExtra("TOAST" , true);
                    ContentValues cv = new ContentValues();
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            if (showToast) {
                                ToastIt("SMS has been sent "+s);
                            }
                            cv.put("msg_status", "S");
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            if (showToast) {
                                ToastIt("Generic Failure "+s);
                            }
                            cv.put("msg_status", "F");
                            break;
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            if (showToast) {
                                ToastIt("No Service "+s);
                            }
                            cv.put("msg_status", "F");
                            break;
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            if (showToast) {
                                ToastIt("Null PDU "+s);
                            }
                            cv.put("msg_status", "F");
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            if (showToast) {
                                ToastIt("Radio Off "+s);
                            }
                            cv.put("msg_status", "F");
                            break;
                        default:
                            cv.put("msg_status", "F");
                            break;
                    }
                    Db.update("sms_q", cv, "id=" + String.valueOf(QID), null);
                    context.unregisterReceiver(this);
                } catch (Exception ex) {
                    Log.e("getSmsSentReceiver", ex.toString());
                }
            }
        };
    }

    /**
     * Sets D on RESULT_OK and N on RESULT_CANCELED. Like the sent receiver, it unregisters itself
     * after its first broadcast.
     */
    public BroadcastReceiver getSmsDeliveredReceiver() {
        // Unlike the sent receiver, this one unregisters itself before it writes the status.
        return new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                try {
                    int QID = intent.getIntExtra("QID" , 0);
                    String s = intent.getStringExtra("TO");
                    boolean showToast=intent.getBooleanExtra("TOAST" , true);
                    ContentValues cv = new ContentValues();
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            if (showToast) {
                                ToastIt("SMS Delivered "+s);
                            }
                            cv.put("msg_status", "D");
                            break;
                        case Activity.RESULT_CANCELED:
                            if (showToast) {
                                ToastIt("SMS not delivered "+s);
                            }
                            cv.put("msg_status", "N");
                            break;
                    }
                    context.unregisterReceiver(this);
                    Db.update("sms_q", cv, "id=" + String.valueOf(QID), null);
                } catch (Exception ex) {
                    Log.e("getSmsDeliveredReceiver" , ex.toString());
                }
            }
        };
    }

    public void ToastIt(String s) {
        // Uses the service as the context. Receivers registered without a handler run on the main
        // thread, so the toasts are shown from there.
        Toast.makeText(this,s,Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        try {
            // Stops every task scheduled by onStart; a pass that is already running finishes.
            tmrAlarm.cancel();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
