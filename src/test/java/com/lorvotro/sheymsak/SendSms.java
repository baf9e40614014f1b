/*
 * Plays the phone or the shell toward SmsReceiver under Robolectric, then prints every
 * notification left active. With testSms set, it hands a TEST_SMS intent straight to a new
 * receiver along with a sending uid. Otherwise it broadcasts SMS_RECEIVED carrying PDUs that
 * smsReceived and pdu encode byte by byte. SmsReceiverTest reuses both package-visible helpers.
 */
package com.lorvotro.sheymsak;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;

import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start example: plays the phone (or the shell) and delivers one SMS to the app, then prints what
 * the app posted. Run with mvn -q test -Dtest=SendSms -Dsender=... -Dbody=... [-DtestSms] [-Dflutter].
 */
@RunWith(RobolectricTestRunner.class)
public class SendSms {

    @Test
    public void send() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        if (System.getProperty("flutter") != null) {
            SmsReceiver.flutterChannel = new MethodChannel(
                (method, arguments) -> System.out.println("Flutter: " + method + " " + arguments));
        }
        String sender = System.getProperty("sender");
        String body = System.getProperty("body");
        if (System.getProperty("testSms") != null) {
            // From the shell's uid, with only the extras given.
            Intent intent = new Intent("com.lorvotro.sheymsak.TEST_SMS");
            if (sender != null) intent.putExtra("sender", sender);
            if (body != null) intent.putExtra("body", body);
            // 2000 is Android's shell uid.
            testSms(app, intent, 2000);
        } else {
            // With no properties set, this sends an empty body from a default mobile number, still
            // as one PDU.
            app.sendBroadcast(smsReceived(sender != null ? sender : "+989121234567", body != null ? body : "",
                System.currentTimeMillis()));
        }
        // Robolectric delivers the queued broadcast only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] active = nm.getActiveNotifications();
        for (StatusBarNotification posted : active) {
            Notification n = posted.getNotification();
            System.out.println("Notification on " + n.getChannelId() + ", id " + posted.getId()
                + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " | priority " + n.priority
                + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? ", ongoing" : "")
                + ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0 ? ", auto-cancel" : ""));
        }
        if (active.length == 0) System.out.println("No notification posted");
    }

    /**
     * TEST_SMS from a sender that shares its identity, so the receiver learns the sender's uid as
     * Android 14 gives it. Robolectric's broadcasts carry no sender, so this delivers it directly.
     */
    static void testSms(Context context, Intent intent, int senderUid) {
        SmsReceiver receiver = new SmsReceiver();
        // senderUid goes in as the sending uid that Android 14 exposes through getSentFromUid();
        // the other arguments are zero, false or null.
        receiver.setPendingResult(new BroadcastReceiver.PendingResult(
            0, null, null, 0, false, false, false, null, 0, 0, senderUid, null));
        // Called directly rather than broadcast, so it runs on the caller's thread before testSms
        // returns.
        receiver.onReceive(context, intent);
    }

    /** SMS_RECEIVED as the phone sends it: one GSM PDU per part of at most 70 UCS-2 characters. */
    static Intent smsReceived(String sender, String body, long timeMillis) {
        List<byte[]> pdus = new ArrayList<>();
        int i = 0;
        // The do-while yields at least one part; a 98-character body gives parts 0–70 and 70–98.
        do {
            pdus.add(pdu(sender, body.substring(i, Math.min(body.length(), i + 70)), timeMillis));
            i += 70;
        } while (i < body.length());
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", pdus.toArray())
            .putExtra("format", "3gpp");
    }

    /** An SMS-DELIVER PDU with no SMSC, in UCS-2, stamped in UTC to the second. */
    private static byte[] pdu(String sender, String text, long timeMillis) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The + is carried by the type byte below, not by the digits; a character that is not a
        // hex digit makes parseInt throw.
        String digits = sender.replace("+", "");
        out.write(0x00);
        // Marks the PDU as SMS-DELIVER with the user-data-header bit clear, so the parts carry no
        // concatenation header.
        out.write(0x04);
        out.write(digits.length());
        // 0x91 marks an international number and 0x81 a number of unknown type.
        out.write(sender.startsWith("+") ? 0x91 : 0x81);
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int d = 0; d < padded.length(); d += 2) {
            // Digits go two to a byte, swapped: 98 becomes 0x89, and an odd count's padded last
            // pair 5F becomes 0xF5.
            out.write(Integer.parseInt("" + padded.charAt(d + 1) + padded.charAt(d), 16));
        }
        out.write(0x00);
        // Data coding scheme 0x08 selects UCS-2.
        out.write(0x08);
        ZonedDateTime t = Instant.ofEpochMilli(timeMillis).atZone(ZoneOffset.UTC);
        // Seven swapped-BCD bytes, with the year within the century and a last zone-offset byte of
        // 0; for example, minute 45 is written as 0x54.
        for (int v : new int[] {t.getYear() % 100, t.getMonthValue(), t.getDayOfMonth(), t.getHour(),
                t.getMinute(), t.getSecond(), 0}) {
            out.write((v % 10) << 4 | v / 10);
        }
        byte[] data = text.getBytes(StandardCharsets.UTF_16BE);
        // For UCS-2 the length counts bytes, so a 70-character part gives 140 at most.
        out.write(data.length);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }
}
