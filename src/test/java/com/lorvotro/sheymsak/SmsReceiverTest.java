/*
 * Drives SmsReceiver through broadcasts of encoded SMS PDUs and through direct TEST_SMS calls,
 * then reads what the NotificationManager holds. Each test starts with notifications granted. When
 * a Flutter channel is installed, it records calls into toFlutter and is cleared after the test.
 * The tests pin the channel and flags of each alert, the id scheme, the uid rule for TEST_SMS, and
 * that Flutter gets the message in place of the alert.
 */
package com.lorvotro.sheymsak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SmsReceiver as the manifest registers it, reached by broadcasts through the application context;
 * TEST_SMS, whose sender Robolectric's broadcasts can't carry, is handed to it directly.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {

    private static final String SENDER = "+989121234567";
    /** Bank card blocked, follow the link below: 98 characters, so two SMS parts. */
    private static final String PHISHING = "\u06a9\u0627\u0631\u062a \u0628\u0627\u0646\u06a9\u06cc \u0634\u0645\u0627 "
        + "\u0645\u0633\u062f\u0648\u062f \u0634\u062f. \u0628\u0631\u0627\u06cc \u0631\u0641\u0639 "
        + "\u0645\u0633\u062f\u0648\u062f\u06cc \u0631\u0648\u06cc \u0644\u06cc\u0646\u06a9 \u0632\u06cc\u0631 "
        + "\u06a9\u0644\u06cc\u06a9 \u06a9\u0646\u06cc\u062f: http://bank-meli-verify.xyz/login";
    private static final String TEST_SMS = "com.lorvotro.sheymsak.TEST_SMS";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm =
        (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Holds the method name and then the arguments, alternating, one pair per channel call.
     */
    private final List<Object> toFlutter = new ArrayList<>();

    @Before
    public void grantNotifications() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopFlutter() {
        // The channel is a static field, so without this reset it would carry into the next test.
        SmsReceiver.flutterChannel = null;
    }

    private StatusBarNotification[] deliver(Intent intent) {
        app.sendBroadcast(intent);
        // Runs the queued broadcast delivery; until then nothing has arrived.
        shadowOf(Looper.getMainLooper()).idle();
        return nm.getActiveNotifications();
    }

    private StatusBarNotification[] deliverTestSms(Intent intent, int senderUid) {
        SendSms.testSms(app, intent, senderUid);
        // No idle is needed here because testSms calls onReceive synchronously.
        return nm.getActiveNotifications();
    }

    private StatusBarNotification[] deliverSms(String sender, String body) {
        return deliver(SendSms.smsReceived(sender, body, System.currentTimeMillis()));
    }

    private void startFlutter() {
        SmsReceiver.flutterChannel = new MethodChannel((method, arguments) -> {
            toFlutter.add(method);
            toFlutter.add(arguments);
        });
    }

    @Test
    public void realSmsInPartsPostsOngoingPhishingAlert() {
        StatusBarNotification[] posted = deliverSms(SENDER, PHISHING);

        assertEquals(1, posted.length);
        // The expected id is the hash with bits 8–15 flipped and bit 31 cleared, so a hash of
        // 0xFFFFFFFF gives 0x7FFF00FF; the id is never negative.
        assertEquals((SENDER.hashCode() ^ 0xFF00) & 0x7fffffff, posted[0].getId());
        Notification n = posted[0].getNotification();
        assertEquals("phishing_alerts", n.getChannelId());
        assertEquals("\u0641\u06cc\u0634\u06cc\u0646\u06af \u2014 \u06a9\u0644\u0627\u0647\u0628\u0631\u062f\u0627\u0631\u06cc "
            + "\u0628\u0627\u0646\u06a9\u06cc", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Masking both flags and comparing with ONGOING alone requires ongoing to be set and
        // auto-cancel to be clear.
        assertEquals(Notification.FLAG_ONGOING_EVENT, n.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL));
    }

    @Test
    public void bareTestSmsFromShellAlertsOnBuiltInMessage() {
        StatusBarNotification[] posted = deliverTestSms(new Intent(TEST_SMS), 2000);

        assertEquals(1, posted.length);
        // With no extras, the receiver falls back to a built-in message from this sender, which
        // the id shows.
        assertEquals(("+989120000000".hashCode() ^ 0xFF00) & 0x7fffffff, posted[0].getId());
    }

    @Test
    public void runningFlutterGetsJoinedSmsAndNothingIsPosted() {
        startFlutter();
        // A fixed timestamp lets the arguments map be compared exactly.
        StatusBarNotification[] posted = deliver(SendSms.smsReceived(SENDER, PHISHING, 1_700_000_000_000L));

        // The body arrives as one string joined from both PDUs; the timestamp must be a Long,
        // since an Integer would not equal it in the map.
        assertEquals(List.of("onSmsReceived", Map.of("sender", SENDER, "body", PHISHING, "timestamp", 1_700_000_000_000L)),
            toFlutter);
        assertEquals(0, posted.length);
    }

    @Test
    public void suspiciousLinkPostsAutoCancelAlertAndEnsuresBothChannels() {
        // A short non-mobile sender and a bare link to an xyz host.
        StatusBarNotification[] posted = deliverSms("5555", "http://example.xyz/a");

        assertEquals(1, posted.length);
        Notification n = posted[0].getNotification();
        assertEquals("suspicious_alerts", n.getChannelId());
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL));
        // Both channels exist although only one was used, so a single delivery creates them
        // together.
        assertNotNull(nm.getNotificationChannel("phishing_alerts"));
        assertNotNull(nm.getNotificationChannel("suspicious_alerts"));
    }

    @Test
    public void testSmsIsTakenOnlyFromShellOrPermissionHolder() {
        // 10123 is an ordinary app uid, neither the shell nor a holder of the permission, so
        // nothing is posted.
        assertEquals(0, deliverTestSms(new Intent(TEST_SMS), 10123).length);

        // Granting the TEST_SMS permission to that uid alone turns the same delivery into one
        // alert.
        shadowOf(app).grantPermissions(-1, 10123, "com.lorvotro.sheymsak.permission.TEST_SMS");
        assertEquals(1, deliverTestSms(new Intent(TEST_SMS), 10123).length);
    }

    @Test
    public void testSmsIsClassifiedNativelyWhileFlutterRuns() {
        startFlutter();
        assertEquals(1, deliverTestSms(new Intent(TEST_SMS).putExtra("sender", SENDER).putExtra("body", PHISHING), 2000).length);
        // The TEST_SMS path scores the message itself and sends nothing over the channel.
        assertTrue(toFlutter.isEmpty());
    }

    @Test
    public void loneHttpLinkStaysSafe() {
        // Unlike the xyz link in suspiciousLinkPostsAutoCancelAlertAndEnsuresBothChannels, a lone
        // com link gives no notification.
        assertEquals(0, deliverSms("5555", "http://example.com").length);
    }

    @Test
    public void nothingIsPostedWithoutNotificationPermission() {
        // Revoking the grant made in grantNotifications blocks even a phishing alert.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);

        assertEquals(0, deliverSms(SENDER, PHISHING).length);
    }

    @Test
    public void repeatAlertFromOneSenderReplacesTheFirst() {
        deliverSms(SENDER, PHISHING);

        // The same sender gives the same id, so the second alert replaces the first and only one
        // stays active, though the bodies differ.
        assertEquals(1, deliverSms(SENDER, PHISHING + " 2").length);
    }

    @Test
    public void existingChannelKeepsItsSettings() {
        // A channel made beforehand with its own name and low importance, which delivery must
        // leave as it is.
        nm.createNotificationChannel(new NotificationChannel("phishing_alerts", "mine", NotificationManager.IMPORTANCE_LOW));
        deliverSms(SENDER, PHISHING);

        NotificationChannel channel = nm.getNotificationChannel("phishing_alerts");
        assertEquals("mine", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
    }
}
