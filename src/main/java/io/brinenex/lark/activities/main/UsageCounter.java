/*
 * Keeps a process-wide usage count and a pause-until time, and each counted use pushes the pause
 * further out as the count grows. All state sits in static fields behind the single instance. init
 * must run first: it binds the backing file and loads the saved pair, and flush will not write
 * until then. count decays and bumps the count and sets a new pause, isUsagePaused compares the
 * clock with it, and nothing is saved until flush is called.
 */
package io.brinenex.lark.activities.main;

import android.content.Context;
import android.util.Log;

import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import io.brinenex.lark.billing.billingrepo.localdb.BillingState;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class UsageCounter
{

    /**
     * Set by init whether or not the saved file could be read; flush does nothing until then.
     */
    private static boolean initialized;
    /**
     * End of the current pause; isUsagePaused reports true up to and including this instant.
     */
    private static Date    pauseTill;
    private static int     usageCount;

    public static final  UsageCounter instance = new UsageCounter();
    /**
     * Bound by init to usageCounter.bn in the app's files directory; the null branches below raise
     * an uninitialized-property error.
     */
    private static       File         usageCounterFile;

    static {
        // Starts the pause at class-load time, so any check made later finds no pause until count
        // sets one.
        Calendar instance = Calendar.getInstance();
        Intrinsics.checkNotNullExpressionValue(instance, "Calendar.getInstance()");
        Date time = instance.getTime();
        Intrinsics.checkNotNullExpressionValue(time, "Calendar.getInstance().time");
        pauseTill = time;
    }

    private UsageCounter() {}

    private final void computePause() {
        // Seconds = (count / 10)^2 * 30, truncated toward zero. Count 10 gives 30, count 20 gives
        // 120, and count 4 gives 4.8, cut to 4.
        int rawPause = (int) (Math.pow(usageCount * 0.1, 2) * 0.5 * 60.0);
        // A count of 0 gives 0, raised to 1 second so that each use sets some pause.
        int pauseInSeconds = Math.max(1, rawPause);
        Log.i("Lark.UsageCounter", "pauseInSeconds = " + pauseInSeconds);
        Calendar instance = Calendar.getInstance();
        instance.add(Calendar.SECOND, pauseInSeconds);
        Date time = instance.getTime();
        Intrinsics.checkNotNullExpressionValue(time, "time");
        Intrinsics.checkNotNullExpressionValue(time, "Calendar.getInstance().r…           time\n        }");
        pauseTill = time;
        String s = "usagePauseTill = " + pauseTill;
    }

    /**
     * Overwrites the file with the count, a comma, then pauseTill in epoch milliseconds, which is
     * the format init splits on. A write failure is logged and swallowed.
     */
    public final void flush() {
        if (!initialized) {
            Log.e("Lark.UsageCounter", "UsageCounter is not initialized, unable to flush file");
            return;
        }
        String data = usageCount + "," + pauseTill.getTime();
        try {
            // Lets the IOException thrown by the Kotlin file helpers be caught
            if (false) {
                throw (IOException) null;
            }
            StringBuilder sb       = new StringBuilder();
            File          file     = usageCounterFile;
            if (file != null) {
                sb.append("Writing data (").append(data).append(") to ").append(file).toString();
                File file2 = usageCounterFile;
                if (file2 != null) {
                    FilesKt.writeText(file2, data, Charsets.UTF_8);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("usageCounterFile");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("usageCounterFile");
                throw null;
            }
        }
        catch (IOException e2) {
            StringBuilder sb2      = new StringBuilder();
            File          file3    = usageCounterFile;
            if (file3 != null) {
                Log.e("Lark.UsageCounter", sb2.append("Unable to write data (").append(data).append(") to ").append(file3).append(", Exception: ").append(e2).toString());
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("usageCounterFile");
                throw null;
            }
        }

    }

    /**
     * Restores the saved count and pause. A read or parse failure, such as text with no comma or a
     * non-number, is logged and the file is deleted. initialized becomes true either way, so the
     * next flush writes a fresh file.
     */
    public final void init(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        File file = new File(context.getFilesDir(), "usageCounter.bn");
        usageCounterFile = file;
        if (file != null) {
            if (file.exists()) {
                try {
                    File file2 = usageCounterFile;
                    if (file2 != null) {
                        List list = StringsKt.split(FilesKt.readText(file2, Charsets.UTF_8), new char[]{','}, false, 0);
                        Log.i("Lark.UsageCounter", "exported data from usageCounterFile = " + list);
                        // A negative saved count is clamped to 0.
                        usageCount = Math.max(0, Integer.parseInt((String) list.get(0)));
                        Calendar instance = Calendar.getInstance();
                        Intrinsics.checkNotNullExpressionValue(instance, "calendar");
                        instance.setTimeInMillis(Long.parseLong((String) list.get(1)));
                        Date time = instance.getTime();
                        Intrinsics.checkNotNullExpressionValue(time, "calendar.time");
                        pauseTill = time;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("usageCounterFile");
                        throw null;
                    }
                }
                catch (Exception e2) {
                    StringBuilder sb = new StringBuilder();
                    File file4 = usageCounterFile;
                    if (file4 != null) {
                        Log.e("Lark.UsageCounter", sb.append("Unable to read data from file ").append(file4).append(" Exception: ").append(e2).toString());
                        try {
                            // Lets an IOException be declared as caught here
                            if (false) {
                                throw (IOException) null;
                            }
                            StringBuilder sb2 = new StringBuilder();
                            File          file5 = usageCounterFile;
                            if (file5 != null) {
                                sb2.append("Trying to delete wrong file ").append(file5).toString();
                                File file6 = usageCounterFile;
                                if (file6 != null) {
                                    file6.delete();
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("usageCounterFile");
                                    throw null;
                                }
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("usageCounterFile");
                                throw null;
                            }
                        }
                        catch (IOException e3) {
                            StringBuilder sb3 = new StringBuilder();
                            File          file7 = usageCounterFile;
                            if (file7 != null) {
                                Log.e("Lark.UsageCounter", sb3.append("Unable to delete wrong file ").append(file7).append(" Exception: ").append(e3).toString());
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("usageCounterFile");
                                throw null;
                            }
                        }

                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("usageCounterFile");
                        throw null;
                    }
                }

                initialized = true;
            } else {
                // Must come before flush, which otherwise refuses to write; seeds the new file
                // with count 0 and the class-load time.
                initialized = true;
                flush();
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("usageCounterFile");
            throw null;
        }
    }

    /**
     * Example: count 10, pause ended 3.5 h ago, not premium. Decay gives 10 - 3 = 7, the use gives
     * 8, and the new pause is 0.8^2 * 30 = 19 s.
     */
    public final void count(BillingState billingState) {
        Calendar instance;
        String s5 = "count called: premiumStatus = " + billingState;

        instance = Calendar.getInstance();
        Intrinsics.checkNotNullExpressionValue(instance, "Calendar.getInstance()");
        Date time = instance.getTime();
        Intrinsics.checkNotNullExpressionValue(time, "now");
        // Negative while the pause is still running. The int cast truncates toward zero, so under
        // an hour past the pause gives 0 and no decay.
        int silentHours = (int) ((time.getTime() - pauseTill.getTime()) / 1000.0 / 60.0 / 60.0);
        Log.i("Lark.UsageCounter", "silentHours = " + silentHours);
        if (silentHours > 0) {
            usageCount = Math.max(0, usageCount - silentHours);
        }
        // A null billing state counts as not premium. The premium path floors at 0, so repeated
        // premium use keeps the pause near the 1-second minimum.
        usageCount = billingState != null && billingState.isPremium() ? Math.max(usageCount - 1, 0) : usageCount + 1;
        computePause();
    }

    public final String formatPauseTill() {
        // Style 2 is DateFormat.MEDIUM: time of day in the default locale, with no date even if
        // the pause runs past midnight.
        return DateFormat.getTimeInstance(2).format(pauseTill).toString();
    }

    public final boolean isUsagePaused()
    {
        Calendar instance = Calendar.getInstance();
        Intrinsics.checkNotNullExpressionValue(instance, "Calendar.getInstance()");
        Date time = instance.getTime();
        Log.i("Lark.UsageCounter", "isUsagePaused = " + (time.compareTo(pauseTill) <= 0) + " (pause till " + pauseTill + ')');
        // Inclusive compare: at the exact end instant the pause still counts as running.
        return time.compareTo(pauseTill) <= 0;
    }
}
