/*
 * Receives incoming SMS and a permission-gated test broadcast, and either hands each message to a
 * Flutter method channel or scores it on the device and raises an alert. onReceive turns the
 * broadcast into a sender, body and timestamp and passes them to deliverSms, which picks its path
 * from the static flutterChannel field at the moment of the call. On the native path a score is
 * summed from per-URL, keyword, financial-term and sender signals, boosted when several signals
 * fire, clamped to 0..1 and mapped to SAFE, SUSPICIOUS or PHISHING. Only non-SAFE results create
 * the two alert channels if they are missing and try to post one notification keyed by sender and
 * class.
 */
package com.lorvotro.sheymsak;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Locale;

import unnamed.ArrayCollections;
import unnamed.Classification;
import unnamed.ContextPermissions;
import unnamed.Equality;
import unnamed.ExpandedTextStyle;
import unnamed.MappedSequence;
import unnamed.Maps;
import unnamed.MatchSequence;
import unnamed.NotificationBuilder;
import unnamed.NotificationPoster;
import unnamed.RegexMatches;
import unnamed.SequenceCollections;
import unnamed.SequenceMapper;
import unnamed.SmsClassifier;
import unnamed.TextSearch;
import unnamed.UnmatchedBranchException;
import unnamed.ValuePair;

/**
 * Entry point for SMS_RECEIVED / TEST_SMS broadcasts.
 *
 * Forwards the message to Flutter when the engine is active and otherwise
 * classifies it natively, posting a notification for suspicious or phishing
 * messages.
 */
public final class SmsReceiver extends BroadcastReceiver {

    /**
     * Set from outside this class. While it is non-null and the message is not a test, deliverSms
     * forwards to it instead of classifying. Being static, it is shared by every receiver instance
     * and every call.
     */
    public static MethodChannel flutterChannel = null;

    private static final String TAG = "ShieldSmsReceiver";

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A null context or intent is ignored without logging anything.
        if (context == null || intent == null) return;

        // ── TEST_SMS handler ──────────────────────────────────────────────
        if (Equality.areEqual(intent.getAction(),"com.lorvotro.sheymsak.TEST_SMS")) {
            // Accepts callers holding the app's test permission or running as uid 2000, which the
            // code treats as the shell. Any other caller is dropped before any processing. onReceive
            // runs outside the sender's binder call, so the caller is the uid the broadcast was sent
            // from, known from Android 14 when the sender shares its identity; without it the caller
            // is unknown and the broadcast is dropped.
            int callingUid = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ? getSentFromUid() : android.os.Process.INVALID_UID;
            boolean appPermission = context.checkPermission(
                "com.lorvotro.sheymsak.permission.TEST_SMS", -1, callingUid) == PackageManager.PERMISSION_GRANTED;
            boolean shellUid = callingUid == 2000;
            // Either check alone is enough to let the broadcast through.
            if (!appPermission && !shellUid) {
                Log.w(TAG, "TEST_SMS rejected: caller lacks signature permission");
                return;
            }
            String sender = intent.getStringExtra("sender");
            // Missing extras fall back to fixed values, so the test broadcast works with no extras
            // at all.
            if (sender == null) sender = "+989120000000";
            String body = intent.getStringExtra("body");
            if (body == null) body = "\u06a9\u0627\u0631\u062a \u0628\u0627\u0646\u06a9\u06cc \u0634\u0645\u0627 \u0645\u0633\u062f\u0648\u062f \u0634\u062f\u0647. \u062c\u0647\u062a \u0631\u0641\u0639 \u0645\u0633\u062f\u0648\u062f\u06cc \u0648\u0627\u0631\u062f \u0644\u06cc\u0646\u06a9 \u0632\u06cc\u0631 \u0634\u0648\u06cc\u062f: http://bank-meli-verify.xyz/login";
            Log.d(TAG, "TEST_SMS broadcast — simulating closed-app path");
            // A test broadcast carries no receive time, so the current time is used as the
            // timestamp.
            deliverSms(context, sender, body, System.currentTimeMillis(), true);
            return;
        }

        // ── Real SMS handler ──────────────────────────────────────────────
        if (!Equality.areEqual(intent.getAction(),Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) return;

        // A long SMS arrives as several PDUs, and getMessagesFromIntent gives one SmsMessage per
        // part. A null or empty result ends handling here.
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null || messages.length == 0) return;

        // Only the first part's sender and timestamp are used for the whole message.
        String sender = messages[0].getDisplayOriginatingAddress();
        if (sender == null) sender = "unknown";

        StringBuilder bodyBuilder = new StringBuilder();
        // Parts are appended in array order and a part with a null body is skipped, so parts "abc"
        // and null give the body "abc".
        for (SmsMessage sms : messages) {
            String part = sms.getMessageBody();
            if (part != null) bodyBuilder.append(part);
        }
        String body = bodyBuilder.toString();
        long timestamp = messages[0].getTimestampMillis();

        // Only the body length is logged, not its text.
        Log.d(TAG, "SMS received from: " + sender + " (" + body.length() + " chars)");
        deliverSms(context, sender, body, timestamp, false);
    }

    /**
     * Either forwards the message to Flutter or classifies it natively and may post a
     * notification. It returns nothing and reports its result only through the channel, the log or
     * the notification. Being public static, it can be called without a receiver instance.
     */
    public static void deliverSms(
        Context context,
        String sender,
        String body,
        long timestamp,
        boolean isTestSms
    ) {
        // Test broadcasts always take the native path
        MethodChannel channel = isTestSms ? null : flutterChannel;

        if (channel != null) {
            Log.d(TAG, "Flutter engine active — forwarding via MethodChannel");
            // The map carries timestamp as a long. The call passes no result callback, and the
            // native classifier below is skipped entirely on this path.
            channel.invokeMethod(
                "onSmsReceived",
                Maps.mapOf(
                    new ValuePair("sender", sender),
                    new ValuePair("body", body),
                    new ValuePair("timestamp", timestamp)
                )
            );
            return;
        }

        Log.d(TAG, "Flutter engine inactive — running native classifier");

        // Score every URL found in the body
        List<String> urls = SequenceCollections.toList(new MappedSequence(
            new MatchSequence(new RegexMatches(SmsClassifier.URL_REGEX, body)), new SequenceMapper(2)));
        int flagCount = 0;
        float total = 0f;
        // Each URL is scored on its own, and every URL with a positive score adds one flag, so two
        // bad links give two flags.
        for (String url : urls) {
            // Locale.ROOT keeps lowercasing independent of the device language, so the lowercase
            // lists below also match URLs written in upper case.
            String lowerUrl = url.toLowerCase(Locale.ROOT);
            float urlScore = lowerUrl.startsWith("http://") ? 0.15f : 0f;
            if (containsAny(lowerUrl, ArrayCollections.asList(new String[]{".xyz", ".tk", ".ml", ".ga", ".cf",
                    ".info", ".top", ".club", ".buzz", ".work", ".link", ".gq", ".online"}))) {
                urlScore += 0.25f;
            }
            if (containsAny(lowerUrl, ArrayCollections.asList(new String[]{"bank-meli", "bank-mellat",
                    "saderat-bank", "shaparak-", "digikala-", "snapp-", "divar-", "-bank.ir", "bank-", "adliran",
                    "sana-", "police-", "irancell-", "hamraheaval", "pasargad-", "tejarat-", "saman-", "-secure",
                    "-verify", "crypto-", "bours-", "tipax-", "post-tracking"}))) {
                urlScore += 0.3f;
            }
            if (containsAny(lowerUrl, ArrayCollections.asList(new String[]{"bit.ly", "t.co", "tinyurl.com",
                    "short.link", "is.gd", "v.gd", "ow.ly"}))) {
                urlScore += 0.1f;
            }
            // The four parts can add up to 0.8 (0.15 + 0.25 + 0.3 + 0.1). The cap holds any single
            // URL at 0.7.
            if (urlScore > 0.7f) urlScore = 0.7f;
            if (urlScore > 0f) {
                total += urlScore;
                flagCount++;
            }
        }

        // Keyword and phrase matches in the body
        float keywordScore = containsAny(body, SmsClassifier.SUSPICIOUS_KEYWORDS) ? 0.4f : 0f;
        int phrases = 0;
        for (String phrase : SmsClassifier.SUSPICIOUS_DOMAIN_PHRASES) {
            if (TextSearch.contains(body, phrase)) phrases++;
        }
        // Each phrase found adds 0.1, up to 0.3, so four phrases still add only 0.3.
        if (phrases > 0) keywordScore += Math.min(phrases * 0.1f, 0.3f);
        // For example, a keyword hit plus three phrases gives 0.4 + 0.3 = 0.7, cut to 0.6.
        // Keywords and phrases together count as a single flag.
        if (keywordScore > 0.6f) keywordScore = 0.6f;
        if (keywordScore > 0f) {
            total += keywordScore;
            flagCount++;
        }

        // Financial terms add 0.15 and a flag of their own, independent of the keyword score.
        float financialScore = containsAny(body, SmsClassifier.PERSIAN_FINANCIAL_KEYWORDS) ? 0.15f : 0f;
        if (financialScore > 0f) {
            total += financialScore;
            flagCount++;
        }

        // Trusted senders lower the score; senders matching the sender pattern raise it
        float senderScore;
        boolean trustedSender = false;
        // A trusted prefix wins over SENDER_REGEX, so a sender matching both gets -0.1.
        for (String prefix : SmsClassifier.TRUSTED_SENDERS) {
            if (sender.startsWith(prefix) || sender.equals(prefix)) {
                trustedSender = true;
                break;
            }
        }
        if (trustedSender) {
            senderScore = -0.1f;
        } else if (SmsClassifier.SENDER_REGEX.nativePattern.matcher(sender).matches()) {
            senderScore = 0.1f;
        } else {
            senderScore = 0f;
        }
        // The sender score is added, a trusted sender's -0.1 too; only a positive one counts as a
        // flag.
        total += senderScore;
        if (senderScore > 0f) {
            flagCount++;
        }

        // Boost when several independent signals agree
        if (flagCount >= 3) {
            // The multiplier applies to the total including the sender score. For example, a total
            // of 0.6 with three flags gives 0.78, which is PHISHING.
            total = Math.min(total * 1.3f, 1f);
        } else if (flagCount >= 2 && !urls.isEmpty()) {
            total = Math.min(total * 1.15f, 1f);
        }
        // A trusted sender with no other signal leaves the total at -0.1, which is clamped here to
        // 0. The min also covers totals that took no boost.
        float score = total < 0f ? 0f : Math.min(total, 1f);

        Classification classification;
        // Both bounds are inclusive: the score reaching 0.65 means PHISHING, and reaching 0.35
        // means SUSPICIOUS.
        if (score >= 0.65f) {
            classification = Classification.PHISHING;
        } else if (score >= 0.35f) {
            classification = Classification.SUSPICIOUS;
        } else {
            classification = Classification.SAFE;
        }

        // First matching scam category, if any
        String category;
        // Keyword groups are tested in order, and the first group with any hit names the category.
        // A body matching two groups gets the earlier one, and no hit leaves the category null.
        if (containsAny(body, ArrayCollections.asList(new String[]{"\u0628\u0627\u0646\u06a9", "\u06a9\u0627\u0631\u062a",
                "\u062d\u0633\u0627\u0628", "\u0634\u0627\u067e\u0631\u06a9"}))) {
            category = "\u06a9\u0644\u0627\u0647\u0628\u0631\u062f\u0627\u0631\u06cc \u0628\u0627\u0646\u06a9\u06cc";
        } else if (containsAny(body, ArrayCollections.asList(new String[]{"\u0642\u0636\u0627\u06cc\u06cc",
                "\u0627\u0628\u0644\u0627\u063a\u06cc\u0647", "\u0634\u06a9\u0627\u06cc\u062a",
                "\u067e\u0644\u06cc\u0633"}))) {
            category = "\u062c\u0639\u0644 \u0645\u0631\u0627\u062c\u0639 \u0642\u0636\u0627\u06cc\u06cc";
        } else if (containsAny(body, ArrayCollections.asList(new String[]{"\u0628\u0631\u0646\u062f\u0647",
                "\u062c\u0627\u06cc\u0632\u0647", "\u0642\u0631\u0639\u0647"}))) {
            category = "\u06a9\u0644\u0627\u0647\u0628\u0631\u062f\u0627\u0631\u06cc \u062c\u0627\u06cc\u0632\u0647";
        } else if (containsAny(body, ArrayCollections.asList(new String[]{"\u0628\u0633\u062a\u0647 \u067e\u0633\u062a\u06cc",
                "\u062f\u06cc\u062c\u06cc\u200c\u06a9\u0627\u0644\u0627", "\u062a\u06cc\u067e\u0627\u06a9\u0633"}))) {
            category = "\u062c\u0639\u0644 \u0633\u0631\u0648\u06cc\u0633 \u0627\u0631\u0633\u0627\u0644";
        } else if (containsAny(body, ArrayCollections.asList(new String[]{"\u0633\u0631\u0645\u0627\u06cc\u0647\u200c\u06af\u0630\u0627\u0631\u06cc",
                "\u0627\u0631\u0632 \u062f\u06cc\u062c\u06cc\u062a\u0627\u0644", "\u0628\u0648\u0631\u0633",
                "\u0633\u0648\u062f \u062a\u0636\u0645\u06cc\u0646\u06cc"}))) {
            category = "\u06a9\u0644\u0627\u0647\u0628\u0631\u062f\u0627\u0631\u06cc \u0633\u0631\u0645\u0627\u06cc\u0647\u200c\u06af\u0630\u0627\u0631\u06cc";
        } else if (containsAny(body, ArrayCollections.asList(new String[]{"\u0627\u0633\u062a\u062e\u062f\u0627\u0645",
                "\u062f\u0631\u0622\u0645\u062f \u0631\u0648\u0632\u0627\u0646\u0647"}))) {
            category = "\u06a9\u0644\u0627\u0647\u0628\u0631\u062f\u0627\u0631\u06cc \u0634\u063a\u0644\u06cc";
        } else {
            category = null;
        }

        Log.d(TAG, "Classification: " + classification + " score=" + score);

        // SAFE results end here, with only the log line above.
        if (classification != Classification.SAFE) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Both alert channels are created if absent on every alert, whichever one this
            // notification uses.
            String channelId = "phishing_alerts";
            if (nm.getNotificationChannel(channelId) == null) {
                NotificationChannel alertChannel = new NotificationChannel(channelId,
                    "\u0647\u0634\u062f\u0627\u0631\u0647\u0627\u06cc \u0641\u06cc\u0634\u06cc\u0646\u06af", NotificationManager.IMPORTANCE_HIGH);
                alertChannel.setDescription("\u0647\u0634\u062f\u0627\u0631 \u0641\u0648\u0631\u06cc \u0628\u0631\u0627\u06cc \u067e\u06cc\u0627\u0645\u200c\u0647\u0627\u06cc \u0641\u06cc\u0634\u06cc\u0646\u06af");
                alertChannel.enableVibration(true);
                // The null check skips creation once a channel exists on the device. Changing
                // these settings here then has no effect on an already created channel.
                alertChannel.setBypassDnd(true);
                nm.createNotificationChannel(alertChannel);
            }
            channelId = "suspicious_alerts";
            if (nm.getNotificationChannel(channelId) == null) {
                NotificationChannel alertChannel = new NotificationChannel(channelId,
                    "\u067e\u06cc\u0627\u0645\u200c\u0647\u0627\u06cc \u0645\u0634\u06a9\u0648\u06a9", NotificationManager.IMPORTANCE_DEFAULT);
                alertChannel.setDescription("\u0627\u0637\u0644\u0627\u0639\u200c\u0631\u0633\u0627\u0646\u06cc \u067e\u06cc\u0627\u0645\u200c\u0647\u0627\u06cc \u0645\u0634\u06a9\u0648\u06a9");
                nm.createNotificationChannel(alertChannel);
            }

            boolean isPhishing = classification == Classification.PHISHING;
            String id = isPhishing ? "phishing_alerts" : "suspicious_alerts";
            // On Android 13 and later, without POST_NOTIFICATIONS the method returns here, after
            // the channels exist but before anything is posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextPermissions.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                    Log.w("ShieldNotifHelper", "POST_NOTIFICATIONS permission not granted — skipping notification");
                    return;
                }
            }
            // Tapping the notification opens the app's launcher activity. If the package has none,
            // the notification gets no content intent.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent != null) {
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            // The request code equals the notification id used below: the sender hash XORed with
            // 0xFF00 for phishing or 0xFF for suspicious, then masked to a non-negative value. For
            // sender "a" (hash 97) this gives 65377 or 158. A new alert of the same class from the
            // same sender therefore replaces the earlier one, and FLAG_UPDATE_CURRENT updates its
            // existing PendingIntent.
            PendingIntent contentIntent = launchIntent != null
                ? PendingIntent.getActivity(context, (sender.hashCode() ^ (isPhishing ? 0xFF00 : 0xFF)) & 0x7fffffff,
                    launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                : null;

            String title = isPhishing
                ? "\u0647\u0634\u062f\u0627\u0631: \u067e\u06cc\u0627\u0645 \u0641\u06cc\u0634\u06cc\u0646\u06af!"
                : "\u067e\u06cc\u0627\u0645 \u0645\u0634\u06a9\u0648\u06a9 \u0634\u0646\u0627\u0633\u0627\u06cc\u06cc \u0634\u062f";
            String classLabel;
            switch (classification) {
                case SAFE:
                    classLabel = "\u0627\u0645\u0646";
                    break;
                case SUSPICIOUS:
                    classLabel = "\u0645\u0634\u06a9\u0648\u06a9";
                    break;
                case PHISHING:
                    classLabel = "\u0641\u06cc\u0634\u06cc\u0646\u06af";
                    break;
                default:
                    throw new UnmatchedBranchException();
            }
            // The summary is the class label, followed by the category when one matched. The same
            // text fills both the collapsed line and the expanded style.
            String summary = category != null ? classLabel + " \u2014 " + category : classLabel;
            NotificationBuilder builder = new NotificationBuilder(context, id);
            builder.notification.icon = R.mipmap.ic_launcher;
            builder.contentTitle = NotificationBuilder.limitText(title);
            builder.contentText = NotificationBuilder.limitText(summary);
            ExpandedTextStyle style = new ExpandedTextStyle();
            style.bigText = NotificationBuilder.limitText(summary);
            builder.setStyle(style);
            // Phishing alerts get top priority and are marked ongoing without auto-cancel.
            // Suspicious ones are auto-cancelled when tapped.
            builder.priority = isPhishing ? Notification.PRIORITY_MAX : Notification.PRIORITY_DEFAULT;
            builder.setFlag(Notification.FLAG_AUTO_CANCEL, !isPhishing);
            builder.setFlag(Notification.FLAG_ONGOING_EVENT, isPhishing);
            builder.contentIntent = contentIntent;
            Notification notification = builder.build();
            // A SecurityException from posting is logged and not rethrown, so the receiver call
            // still completes.
            try {
                new NotificationPoster(context).notify(null, (sender.hashCode() ^ (isPhishing ? 0xFF00 : 0xFF)) & 0x7fffffff, notification);
                Log.d("ShieldNotifHelper", "Notification fired: " + title);
            } catch (SecurityException e) {
                Log.e("ShieldNotifHelper", "SecurityException firing notification: " + e.getMessage());
            }
        }
    }

    /**
     * Returns true at the first word TextSearch finds in the text and stops scanning there. An
     * empty word list gives false.
     */
    private static boolean containsAny(String text, List<String> words) {
        for (String word : words) {
            if (TextSearch.contains(text, word)) return true;
        }
        return false;
    }
}
