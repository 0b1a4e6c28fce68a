/*
 * Builds and posts the sync notification and picks its text in Persian, English or Arabic from a
 * stored language setting. buildNotification makes a notification that opens MainActivity; in
 * quiet mode it stays ongoing and carries a pause action broadcast to SyncWakeReceiver.
 * notifyProgress reads the failed, done and total counts of a status object, such as the one
 * getSyncStatus returns, and posts a dismissable summary, while formatProgressText renders the
 * received, total and done counts as a line of text.
 */
package com.vo2.devicesync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.vo2.MainActivity;

import com.vo2.R;

import org.json.JSONObject;

/**
 * Holds only static methods; being abstract, it cannot be instantiated directly.
 */
abstract class SyncNotifications {
    static Notification buildNotification(
        Context context,
        String text,
        boolean quiet
    ) {
        // The request codes differ (520 here, 521 for pause), so the two pending intents stay
        // distinct; SINGLE_TOP reuses an activity already on top instead of stacking another.
        PendingIntent openPendingIntent = PendingIntent.getActivity(
            context,
            520,
            new Intent(context, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            ),
            PendingIntent.FLAG_UPDATE_CURRENT |
                PendingIntent.FLAG_IMMUTABLE
        );
        // quiet selects the mode: a quiet notification is ongoing and not cancelled on tap, any
        // other one can be swiped away and vanishes when tapped; setOnlyAlertOnce keeps updates
        // from alerting again.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
            context,
            "vo2_device_sync"
        )
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle("VO2 - iGS520")
            .setContentText(text)
            .setContentIntent(openPendingIntent)
            .setOngoing(quiet)
            .setOnlyAlertOnce(true)
            .setAutoCancel(!quiet);
        // Only the ongoing notification offers the pause action.
        if (quiet) {
            PendingIntent pausePendingIntent =
                PendingIntent.getBroadcast(
                    context,
                    521,
                    new Intent(
                        context,
                        SyncWakeReceiver.class
                    ).setAction(
                        "com.vo2.devicesync.PAUSE"
                    ),
                    PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE
                );
            notificationBuilder.addAction(
                0,
                pickLocalized(
                    context,
                    "توقف دریافت",
                    "Pause transfer",
                    "إيقاف الاستلام"
                ),
                pausePendingIntent
            );
        }
        return notificationBuilder.build();
    }

    static void notifyProgress(
        Context context,
        JSONObject status
    ) {
        try {
            // Failures win over completion, and completion needs done equal to total with total
            // above zero; otherwise the in-progress text is shown. Example: total 5, done 5,
            // failed 0 gives the ready text, while total 0, done 0 gives the in-progress text.
            boolean hasErrors = status.optInt("failed") > 0;
            boolean complete =
                status.optInt("done") ==
                    status.optInt("total") &&
                status.optInt("total") > 0;
            String text = hasErrors
                ? pickLocalized(
                    context,
                    "\u0628\u062e\u0634\u06cc \u0627\u0632 \u0641\u0639\u0627\u0644\u06cc\u062a\u200c\u0647\u0627 \u0646\u06cc\u0627\u0632 \u0628\u0647 \u062a\u0644\u0627\u0634 \u062f\u0648\u0628\u0627\u0631\u0647 \u062f\u0627\u0631\u0646\u062f",
                    "Some activities need retry",
                    "تحتاج بعض الأنشطة إلى إعادة المحاولة"
                )
                : complete
                ? pickLocalized(
                    context,
                    "\u0641\u0639\u0627\u0644\u06cc\u062a\u200c\u0647\u0627 \u0622\u0645\u0627\u062f\u0647\u200c\u0627\u0646\u062f",
                    "Activities are ready",
                    "الأنشطة جاهزة"
                )
                : pickLocalized(
                    context,
                    "\u0627\u0646\u062a\u0642\u0627\u0644 \u0627\u0632 \u062f\u0633\u062a\u06af\u0627\u0647 \u062a\u0645\u0627\u0645 \u0634\u062f\u061b \u0627\u0631\u0633\u0627\u0644 \u0648 \u0622\u0645\u0627\u062f\u0647\u200c\u0633\u0627\u0632\u06cc \u0627\u062f\u0627\u0645\u0647 \u062f\u0627\u0631\u062f",
                    "Device transfer finished; uploading and processing continue",
                    "اكتمل الاستلام؛ يستمر الإرسال والمعالجة"
                );
            // Posted under id 523 as non-quiet, so each call replaces the previous summary and the
            // user can dismiss it; any exception, including a missing service, is swallowed so the
            // caller never sees it.
            context.getSystemService(
                NotificationManager.class
            ).notify(
                523,
                buildNotification(context, text, false)
            );
        } catch (Exception ignored) {
        }
    }

    static String formatProgressText(
        Context context,
        JSONObject status
    ) {
        // Missing counts read as 0. Example in English: received 3, total 5, done 2 gives
        // "Received: 3 / 5 - 2 ready".
        return pickLocalized(
            context,
            "دریافت از دستگاه: ",
            "Received: ",
            "الاستلام: "
        ) +
            status.optInt("received") +
            " / " +
            status.optInt("total") +
            " - " +
            status.optInt("done") +
            pickLocalized(
                context,
                " آماده",
                " ready",
                " جاهز"
            );
    }

    // Picks the Persian, Arabic or English text according to the stored language.
    static String pickLocalized(
        Context context,
        String fa,
        String en,
        String ar
    ) {
        // A missing setting means "fa"; any value starting with neither "fa" nor "ar", such as
        // "en-US", gets English.
        String language = context
            .getSharedPreferences(
                "native-device-sync",
                Context.MODE_PRIVATE
            )
            .getString("lang", "fa");
        return language.startsWith("fa")
            ? fa
            : language.startsWith("ar") ? ar : en;
    }
}
