/*
 * Runs one of several unrelated jobs behind a single Runnable, chosen by taskType, which is fixed
 * at construction; run() casts target to the type that branch expects, so a mismatched pair fails
 * with ClassCastException only when the task executes. Case 5 is a long decision chain: it reads
 * stored preferences, time windows and retry counters to decide whether to queue a query message
 * on the handler j_2.c and whether a download may start, and it records a status code through i on
 * each exit. The default case blocks on a ReferenceQueue and drains it until the thread is
 * interrupted. The public lifecycle methods treat target as an h_2 created by the Activity
 * constructor; onDestroy nulls target, so every later lifecycle call returns at once.
 */
package app.task;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.archive.SdkUtils;
import app.archive.StorageUtils;
import app.cache.ReferenceTracker;
import app.common.Flags;
import app.ref.TrackedReference;
import app.report.VisibilityReporter;

import com.tencent.bugly.proguard.ag;
import com.tencent.bugly.proguard.au;
import com.tencent.smtt.sdk.TbsLogReport$EventType;
import com.tencent.smtt.sdk.WebView;
import com.warkiz.widget.IndicatorSeekBar;
import com.tellalor.immersionbar.BarHide;
import com.tellalor.immersionbar.OSUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * taskType is final but target is not, and onDestroy is the only method here that changes target
 * after construction.
 */
public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run(): values 0 to 8 have their own case, and any other value falls to
     * default, which expects a ReferenceTracker.
     */
    public final int taskType;
    /**
     * The object the task acts on; its required type depends on taskType. Case 7 and the lifecycle
     * methods return early when it is null.
     */
    public Object target;

    /**
     * Stores the pair without checking it; the cast happens only in run(), so a wrong type
     * surfaces on the thread that runs the task.
     */
    public TaskRunnable(Object obj, int i) {
        this.taskType = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        switch (this.taskType) {
            case 0: {
                ((DeferredTask)this.target).perform();
                return;
            }
            case 1: {
                ((IndicatorSeekBar)this.target).requestLayout();
                return;
            }
            case 2: {
                com.bumptech.glide.n_2 manager = (com.bumptech.glide.n_2)this.target;
                manager.c.e(manager);
                return;
            }
            case 3: {
                ag.c((List)this.target);
                return;
            }
            case 4: {
                au.a((au)this.target);
                return;
            }
            case 5: {
                // Takes the Context from the target's b field and stores its application context
                // in j_2.b, which every later lookup in this case reads.
                Context context = ((com.tencent.smtt.sdk.h_2)this.target).b.getContext();
                com.tencent.smtt.sdk.j_2.o = true;
                com.tencent.smtt.sdk.j_2.b = context.getApplicationContext();
                com.tencent.smtt.sdk.i_2 downloadConfig = com.tencent.smtt.sdk.i_2.f(com.tencent.smtt.sdk.j_2.b);
                // Every exit below calls i again with its own code (-128, -105, -114 or -122) on
                // this object; the x86 exit instead calls i with -104 on the object from a second
                // f call.
                downloadConfig.i(-100);
                SdkUtils.init(context);
                // The Throwable is created only to capture the current stack for the log message
                // and is never thrown.
                SdkUtils.info("TbsDownload", "needDownload,process=" + com.tencent.smtt.sdk.e.h() + "stack=" + Log.getStackTraceString(new Throwable()));
                com.tencent.smtt.sdk.G_2.c().n(context, com.tencent.smtt.sdk.B_2.g == 0);
                com.tencent.smtt.sdk.G_2.c();
                // A nonzero result is reported with code 129; a negative one also ends the task
                // with status -128, so a positive value is logged and processing continues.
                int renameResult = com.tencent.smtt.sdk.G_2.k(context);
                SdkUtils.info("TbsDownload", "[TbsDownloader.needDownload],renameRet=" + renameResult);
                if (renameResult != 0) {
                    com.tencent.smtt.sdk.n_2.h(context);
                    com.tencent.smtt.sdk.m_2 renameInfo = com.tencent.smtt.sdk.n_2.l();
                    renameInfo.m = 129;
                    // The detail is "code=2" followed directly by the result, so for example -3
                    // gives "code=2-3".
                    renameInfo.e("code=2" + renameResult);
                }
                if (renameResult < 0) {
                    SdkUtils.info("TbsDownload", "[TbsDownloader.needDownload],needReNameFile=" + renameResult);
                    downloadConfig.i(-128);
                    return;
                }
                SdkUtils.info("TbsDownload", "[TbsDownloader.needDownload] oversea=false,isDownloadForeground=false");
                com.tencent.smtt.sdk.i_2 abiConfig = com.tencent.smtt.sdk.i_2.f(com.tencent.smtt.sdk.j_2.b);
                // The stored ABI string is also kept in j_2.d; a null or empty value skips the
                // architecture check entirely.
                String cpuAbi = ((SharedPreferences)abiConfig.c).getString("device_cpuabi", null);
                com.tencent.smtt.sdk.j_2.d = cpuAbi;
                if (!TextUtils.isEmpty(cpuAbi)) {
                    Matcher matcher = null;
                    try {
                        // find() matches anywhere in the string, so "x86_64" or "arm64-v8a,x86"
                        // stop the task while "arm64-v8a" alone does not; an exception leaves
                        // matcher null, which is treated as no match.
                        matcher = Pattern.compile("i686|mips|x86_64|x86").matcher(com.tencent.smtt.sdk.j_2.d);
                    }
                    catch (Exception exception) {
                        // treated as no match
                    }
                    if (matcher != null && matcher.find()) {
                        SdkUtils.warn("TbsDownload", "can not support x86 devices!!");
                        abiConfig.i(-104);
                        SdkUtils.info("TbsDownload", "[TbsDownloader.needDownload]#2 Not shouldDoNeedDownload, return false");
                        return;
                    }
                }
                com.tencent.smtt.sdk.j_2.e();
                if (com.tencent.smtt.sdk.j_2.j) {
                    downloadConfig.i(-105);
                    SdkUtils.info("TbsDownload", "[TbsDownloader.needDownload]#3 TbsApkDownloader init Exception, return false");
                    return;
                }
                com.tencent.smtt.sdk.i_2 versionConfig = com.tencent.smtt.sdk.i_2.f(com.tencent.smtt.sdk.j_2.b);
                // Previously stored app version name, code and metadata, defaulting to null, 0 and
                // null; they are compared with the current values further down to detect a change.
                String oldVersionName = ((SharedPreferences)versionConfig.c).getString("app_versionname", null);
                int oldVersionCode = ((SharedPreferences)versionConfig.c).getInt("app_versioncode", 0);
                String oldMetadata = ((SharedPreferences)versionConfig.c).getString("app_metadata", null);
                String versionName = SdkUtils.getVersionName(com.tencent.smtt.sdk.j_2.b);
                int versionCode = SdkUtils.getVersionCode(com.tencent.smtt.sdk.j_2.b);
                String metadata = SdkUtils.getMetadata(com.tencent.smtt.sdk.j_2.b);
                SdkUtils.info("TbsDownload", "[TbsDownloader.needSendQueryRequest] appVersionName=" + versionName + " oldAppVersionName=" + oldVersionName + " appVersionCode=" + versionCode + " oldAppVersionCode=" + oldVersionCode + " appMetadata=" + metadata + " oldAppVersionMetadata=" + oldMetadata);
                // Timing inputs all default to 0 when absent; retryInterval from g() is in
                // seconds, as the log and the multiplication by 1000 below show.
                long now = System.currentTimeMillis();
                long lastCheck = ((SharedPreferences)versionConfig.c).getLong("last_check", 0L);
                SdkUtils.info("TbsDownload", "[TbsDownloader.needSendQueryRequest] timeLastCheck=" + lastCheck + " timeNow=" + now);
                long lastRequestSuccess = ((SharedPreferences)versionConfig.c).getLong("last_request_success", 0L);
                long requestFailures = ((SharedPreferences)versionConfig.c).getLong("count_request_fail_in_24hours", 0L);
                long retryInterval = versionConfig.g();
                SdkUtils.info("TbsDownload", "retryInterval = " + retryInterval + " s");
                synchronized (com.tencent.smtt.sdk.o_2.class) {
                    com.tencent.smtt.sdk.o_2.d_3 = null;
                }
                com.tencent.smtt.sdk.o_2 pvConfig = com.tencent.smtt.sdk.o_2.M(com.tencent.smtt.sdk.j_2.b);
                int emergentCoreVersion;
                synchronized (pvConfig) {
                    try {
                        // A missing, empty or non-numeric emergent_core_version yields 0; for
                        // example "abc" makes parseInt throw, the trace is printed, and 0 is used.
                        String value = (String)((HashMap)pvConfig.b).get("emergent_core_version");
                        emergentCoreVersion = TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                        emergentCoreVersion = 0;
                    }
                }
                int responseCoreVersion = ((SharedPreferences)com.tencent.smtt.sdk.i_2.f(com.tencent.smtt.sdk.j_2.b).c).getInt("tbs_download_version", 0);
                long sinceLastCheck = now - lastCheck;
                long retryIntervalMillis = 1000L * retryInterval;
                String reportDetail = null;
                boolean needSendRequest = true;
                // needSendRequest starts true and only two branches set it false. Example:
                // retryInterval 86400 s gives 86,400,000 ms; with last_check absent (0) the gap
                // from now far exceeds it, so the request is sent (#1).
                if (sinceLastCheck > retryIntervalMillis) {
                    SdkUtils.info("TbsDownload", "needSendRequest  true  #1");
                } else {
                    com.tencent.smtt.sdk.G_2.c();
                    // Second route to true: an emergent version greater than both the value from
                    // G_2.x and the stored tbs_download_version keeps needSendRequest true with
                    // only a log line.
                    if (emergentCoreVersion > com.tencent.smtt.sdk.G_2.x(com.tencent.smtt.sdk.j_2.b) && emergentCoreVersion > responseCoreVersion) {
                        com.tencent.smtt.sdk.G_2.c();
                        int installedCoreVersion = com.tencent.smtt.sdk.G_2.x(com.tencent.smtt.sdk.j_2.b);
                        SdkUtils.info("TbsDownload", "emergentCoreVersion is " + emergentCoreVersion + " getTbsCoreInstalledVerInNolock is " + installedCoreVersion + " responseCoreVersion is " + responseCoreVersion);
                    } else if (!com.tencent.smtt.sdk.j_2.i(com.tencent.smtt.sdk.j_2.b) || lastRequestSuccess <= 0L
                            || now - lastRequestSuccess <= retryIntervalMillis || requestFailures >= 11L) {
                        // Reached when the #3 condition fails: j_2.i is false, no success is
                        // recorded, the last success is within the interval, or at least 11
                        // failures are counted. For example, a count of 11 lands here even when
                        // the last success is old.
                        if (!com.tencent.smtt.sdk.j_2.i(com.tencent.smtt.sdk.j_2.b)
                                || com.tencent.smtt.sdk.e.k(com.tencent.smtt.sdk.j_2.b) != 0
                                || com.tencent.smtt.sdk.j_2.g()) {
                            // With all three current values known, any difference from the stored
                            // ones sends the request (#5), while identical values suppress it.
                            if (versionName != null && versionCode != 0 && metadata != null) {
                                if (!versionName.equals(oldVersionName) || versionCode != oldVersionCode || !metadata.equals(oldMetadata)) {
                                    SdkUtils.info("TbsDownload", "needSendRequest  true  #5");
                                } else {
                                    needSendRequest = false;
                                }
                            } else {
                                // Missing current values suppress the request; reportDetail is
                                // filled only when j_2.i is true, the same condition that gates
                                // the report after this tree.
                                if (com.tencent.smtt.sdk.j_2.i(com.tencent.smtt.sdk.j_2.b)) {
                                    reportDetail = "timeNow - timeLastCheck is " + sinceLastCheck + " sendRequestWithSameHostCoreVersion() is " + com.tencent.smtt.sdk.j_2.g() + " appVersionName is " + versionName + " appVersionCode is " + versionCode + " appMetadata is " + metadata + " oldAppVersionName is " + oldVersionName + " oldAppVersionCode is " + oldVersionCode + " oldAppVersionMetadata is " + oldMetadata;
                                }
                                needSendRequest = false;
                            }
                        } else {
                            // #4 branch: j_2.i is true, e.k returned 0 and j_2.g is false.
                            SdkUtils.info("TbsDownload", "needSendRequest  true  #4");
                            com.tencent.smtt.sdk.G_2.c();
                            // clears the local installation flag in tbs.conf; failures are ignored
                            try {
                                // The whole file is loaded before FileOutputStream truncates it,
                                // so the other properties survive the rewrite; any failure,
                                // including a missing file, is swallowed and the request still
                                // goes ahead.
                                File confFile = new File(com.tencent.smtt.sdk.G_2.B(com.tencent.smtt.sdk.j_2.b), "tbs.conf");
                                Properties properties = new Properties();
                                BufferedInputStream input = null;
                                OutputStream output = null;
                                try {
                                    input = new BufferedInputStream(new FileInputStream(confFile));
                                    properties.load(input);
                                    output = new BufferedOutputStream(new FileOutputStream(confFile));
                                    properties.setProperty("tbs_local_installation", "false");
                                    properties.store(output, null);
                                }
                                catch (Throwable throwable) {
                                }
                                finally {
                                    // output is closed before input, and each close swallows its
                                    // own IOException so a failing close does not skip the other.
                                    if (output != null) {
                                        try {
                                            output.close();
                                        }
                                        catch (IOException ioException) {
                                        }
                                    }
                                    if (input != null) {
                                        try {
                                            input.close();
                                        }
                                        catch (IOException ioException) {
                                        }
                                    }
                                }
                            }
                            catch (Throwable throwable) {
                            }
                        }
                    } else {
                        // #3 branch: j_2.i is true, a success is recorded, more than the retry
                        // interval has passed since it, and fewer than 11 failures are counted.
                        SdkUtils.info("TbsDownload", "needSendRequest  true  #3");
                    }
                }
                // Suppressed requests are reported with code -119; reportDetail stays null unless
                // the missing-value branch built it.
                if (!needSendRequest && com.tencent.smtt.sdk.j_2.i(com.tencent.smtt.sdk.j_2.b)) {
                    com.tencent.smtt.sdk.n_2.h(com.tencent.smtt.sdk.j_2.b);
                    com.tencent.smtt.sdk.m_2 reportInfo = com.tencent.smtt.sdk.n_2.l();
                    reportInfo.d(-119);
                    reportInfo.e(reportDetail);
                    com.tencent.smtt.sdk.n_2.h(com.tencent.smtt.sdk.j_2.b).g(TbsLogReport$EventType.TYPE_DOWNLOAD, reportInfo);
                }
                SdkUtils.info("TbsDownload", "[TbsDownloader.needDownload],needSendRequest=" + needSendRequest);
                // Default ceiling for failed retries, replaced below only by a nonzero stored
                // tbs_download_failed_max_retrytimes.
                int failedMaxRetryTimes = 100;
                int queryResult;
                if (needSendRequest) {
                    SdkUtils.info("TbsDownload", "[TbsDownloader.queryConfig]");
                    // Pending message 100 is removed first so repeated runs do not stack
                    // duplicates on this handler; arg1 0 and arg2 1 travel with the new one.
                    com.tencent.smtt.sdk.j_2.c.removeMessages(100);
                    Message message = Message.obtain(com.tencent.smtt.sdk.j_2.c, 100);
                    message.arg1 = 0;
                    message.arg2 = 1;
                    message.sendToTarget();
                    // -114 records that a query was queued and -122 that none was;
                    // downloadConfig.i writes whichever applies.
                    queryResult = -114;
                } else {
                    queryResult = -122;
                }
                downloadConfig.i(queryResult);
                // Message 102 is sent on both paths, with the same removal first to avoid
                // duplicates.
                com.tencent.smtt.sdk.j_2.c.removeMessages(102);
                Message.obtain(com.tencent.smtt.sdk.j_2.c, 102).sendToTarget();
                boolean hasNeedDownloadKey = ((SharedPreferences)downloadConfig.c).contains("tbs_needdownload");
                SdkUtils.info("TbsDownload", "[TbsDownloader.needDownload] hasNeedDownloadKey=" + hasNeedDownloadKey);
                // With no tbs_needdownload key and j_2.i(context) false, a download is taken as
                // needed; otherwise the stored boolean decides, defaulting to false.
                boolean needDownload = !hasNeedDownloadKey && !com.tencent.smtt.sdk.j_2.i(context) ? true : ((SharedPreferences)downloadConfig.c).getBoolean("tbs_needdownload", false);
                SdkUtils.info("TbsDownload", "[TbsDownloader.needDownload]#4,needDownload=" + needDownload + ",hasNeedDownloadKey=" + hasNeedDownloadKey);
                // Gates are checked in order: success retries, failed retries, free storage, then
                // traffic within 24 hours; the first that fails writes its code (-115, -116, -117
                // or -120). On this path the outcome is only logged.
                if (needDownload) {
                    com.tencent.smtt.sdk.i_2 retryConfig = com.tencent.smtt.sdk.i_2.f(com.tencent.smtt.sdk.j_2.b);
                    int successRetryTimes = ((SharedPreferences)retryConfig.c).getInt("tbs_download_success_retrytimes", 0);
                    int successMaxRetryTimes;
                    synchronized (retryConfig) {
                        successMaxRetryTimes = ((SharedPreferences)retryConfig.c).getInt("tbs_download_success_max_retrytimes", 0);
                        // A stored maximum of 0, or none, means 3; for example three recorded
                        // successful retries block any further download.
                        if (successMaxRetryTimes == 0) {
                            successMaxRetryTimes = 3;
                        }
                    }
                    String downloadMessage;
                    if (successRetryTimes >= successMaxRetryTimes) {
                        SdkUtils.info("TbsDownload", "[TbsDownloader.needStartDownload] out of success retrytimes");
                        retryConfig.i(-115);
                        downloadMessage = "[TbsDownloader.needDownload]#5,set needDownload = false";
                    } else {
                        int failedRetryTimes = ((SharedPreferences)retryConfig.c).getInt("tbs_download_failed_retrytimes", 0);
                        synchronized (retryConfig) {
                            int configuredMax = ((SharedPreferences)retryConfig.c).getInt("tbs_download_failed_max_retrytimes", 0);
                            if (configuredMax != 0) {
                                failedMaxRetryTimes = configuredMax;
                            }
                        }
                        if (failedRetryTimes >= failedMaxRetryTimes) {
                            SdkUtils.info("TbsDownload", "[TbsDownloader.needStartDownload] out of failed retrytimes");
                            retryConfig.i(-116);
                            downloadMessage = "[TbsDownloader.needDownload]#5,set needDownload = false";
                        } else if (StorageUtils.hasEnoughFreeSpace(com.tencent.smtt.sdk.j_2.b)) {
                            // 86,400,000 ms is 24 hours; a start time within that window requires
                            // tbs_downloadflow to stay below d(), while an older or missing start
                            // time (0) skips the traffic check.
                            if (System.currentTimeMillis() - ((SharedPreferences)retryConfig.c).getLong("tbs_downloadstarttime", 0L) <= 86400000L) {
                                long downloadFlow = ((SharedPreferences)retryConfig.c).getLong("tbs_downloadflow", 0L);
                                SdkUtils.info("TbsDownload", "[TbsDownloader.needStartDownload] downloadFlow=" + downloadFlow);
                                if (downloadFlow >= retryConfig.d()) {
                                    SdkUtils.info("TbsDownload", "[TbsDownloader.needStartDownload] failed because you exceeded max flow!");
                                    retryConfig.i(-120);
                                    downloadMessage = "[TbsDownloader.needDownload]#5,set needDownload = false";
                                } else {
                                    downloadMessage = "[TbsDownloader.needDownload] NEEDDOWNLOAD_WILL_STARTDOWNLOAD";
                                }
                            } else {
                                downloadMessage = "[TbsDownloader.needDownload] NEEDDOWNLOAD_WILL_STARTDOWNLOAD";
                            }
                        } else {
                            SdkUtils.info("TbsDownload", "[TbsDownloader.needStartDownload] local rom freespace limit");
                            retryConfig.i(-117);
                            downloadMessage = "[TbsDownloader.needDownload]#5,set needDownload = false";
                        }
                    }
                    SdkUtils.info("TbsDownload", downloadMessage);
                } else {
                    // Without a needed download, the local version from z decides whether message
                    // 103 is posted.
                    int localVersion = com.tencent.smtt.sdk.G_2.c().z(com.tencent.smtt.sdk.j_2.b);
                    SdkUtils.info("TbsDownload", "[TbsDownloader.needDownload]#7,tbsLocalVersion=" + localVersion + ",needSendRequest=" + needSendRequest);
                    if (needSendRequest || localVersion <= 0) {
                        // Message 103 is removed when a query was sent or no local version exists,
                        // but posted again, with j_2.b as obj, only when the version is 0 or less
                        // and no query was sent.
                        com.tencent.smtt.sdk.j_2.c.removeMessages(103);
                        if (localVersion <= 0 && !needSendRequest) {
                            Message.obtain(com.tencent.smtt.sdk.j_2.c, 103, 0, 0, com.tencent.smtt.sdk.j_2.b).sendToTarget();
                        }
                    }
                }
                // Message 110 is sent at the end of every path that passes the early returns
                // above.
                Handler handler = com.tencent.smtt.sdk.j_2.c;
                if (handler != null) {
                    handler.obtainMessage(110).sendToTarget();
                }
                return;
            }
            case 6: {
                this.notifyVisibilityChanged();
                return;
            }
            case 7: {
                com.tellalor.immersionbar.h_2 immersionBar = (com.tellalor.immersionbar.h_2)this.target;
                // A null target or a null activity ends the task without doing anything.
                if (immersionBar == null) return;
                Activity activity = immersionBar.a;
                if (activity == null) return;
                new com.tellalor.immersionbar.a_2(activity);
                throw null;
            }
            case 8: {
                // 10 is Process.THREAD_PRIORITY_BACKGROUND; the priority is not restored after the
                // wrapped Runnable returns, so it stays in effect for whatever that thread runs
                // next.
                android.os.Process.setThreadPriority(10);
                ((Runnable)this.target).run();
                return;
            }
            default: {
                ReferenceTracker tracker = (ReferenceTracker)this.target;
                // blocks on the queue and hands every enqueued reference to the tracker
                while (true) {
                    try {
                        while (true) {
                            // remove() blocks until a reference is enqueued; the cast expects only
                            // TrackedReference objects to reach referenceQueue.
                            tracker.cleanupReference((TrackedReference)((ReferenceQueue)tracker.referenceQueue).remove());
                        }
                    }
                    catch (InterruptedException interruptedException) {
                        // Restores the interrupt flag for the thread's owner and ends run(); an
                        // exception thrown by cleanupReference also ends it.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Double-checked guard: g and f_2 are tested without a lock, then again under the WebView's
     * monitor, so a caller proceeds only while g is false and f_2 is nonzero.
     */
    private final void notifyVisibilityChanged() {
        if (((WebView)this.target).g) return;
        if (((WebView)this.target).f_2 == 0) return;
        synchronized ((WebView)this.target) {
            if (((WebView)this.target).g) return;
            if (((WebView)this.target).f_2 == 0) return;
            ((WebView)this.target).g = true;
            try {
                if (((WebView)this.target).a) {
                    throw null;
                }
                throw null;
            }
            catch (Throwable throwable) {
                // The catch reads context d, state f_2 and flag a before reporting them, then
                // resets f_2 to 0 and g to false so a later change can be handled again.
                SdkUtils.error("onVisibilityChanged", "exception: " + throwable);
                WebView webView = (WebView)this.target;
                Context context = webView.d;
                int visibilityState = webView.f_2;
                boolean webViewFlag = ((WebView)this.target).a;
                synchronized (com.tencent.smtt.sdk.e.j) {
                    System.currentTimeMillis();
                }
                VisibilityReporter.report(context, visibilityState, webViewFlag);
                ((WebView)this.target).f_2 = 0;
                ((WebView)this.target).g = false;
            }
        }
    }

    /**
     * k() runs before any check, so it happens even when m is false, f_2 is set or h is null.
     */
    public void onConfigurationChanged() {
        com.tellalor.immersionbar.h_2 immersionBar = (com.tellalor.immersionbar.h_2)this.target;
        if (immersionBar == null) return;
        immersionBar.k();
        if (immersionBar.f_2) return;
        if (!immersionBar.m) return;
        if (immersionBar.h == null) return;
        boolean bl = OSUtils.isEMUI3_x();
        if (bl && immersionBar.h.p) {
            immersionBar.d();
            return;
        }
        BarHide barHide = immersionBar.h.e;
        // The isEMUI3_x branch above returns after d(), so h() is not reached there; elsewhere h()
        // runs unless h.e is FLAG_SHOW_BAR.
        bl = BarHide.FLAG_SHOW_BAR == barHide;
        if (bl) return;
        immersionBar.h();
    }

    /**
     * Ends with m cleared on the bar and target set to null, so case 7 and every lifecycle method
     * on this instance return early afterward.
     */
    public void onDestroy() {
        com.tellalor.immersionbar.h_2 immersionBar = (com.tellalor.immersionbar.h_2)this.target;
        if (immersionBar == null) return;
        if (immersionBar.a != null) {
            int flagValue = Flags.value;
            // The bar is removed from the list in c_2.a.b when that list exists; a null list is
            // skipped.
            ArrayList listeners = (ArrayList)com.tellalor.immersionbar.c_2.a.b;
            if (listeners != null) {
                listeners.remove(immersionBar);
            }
            int observerFlag = com.tellalor.immersionbar.j_2.a;
            com.tellalor.immersionbar.j_2 observer = com.tellalor.immersionbar.i_2.a;
            // These getClass() calls only dereference their receivers, so a null h or observer
            // throws NullPointerException here.
            immersionBar.h.getClass();
            observer.getClass();
        }
        boolean bl = immersionBar.g;
        if (bl) {
            // When g is set, the parent bar e_3 gets h() called unless its h.e is FLAG_SHOW_BAR; a
            // null parent is skipped.
            com.tellalor.immersionbar.h_2 parentBar = immersionBar.e_3;
            if (parentBar != null) {
                BarHide barHide = parentBar.h.e;
                bl = BarHide.FLAG_SHOW_BAR == barHide;
                if (!bl) {
                    parentBar.h();
                }
            }
        }
        immersionBar.m = false;
        this.target = null;
    }

    /**
     * Checks only target and m, then dereferences h; a null h throws NullPointerException.
     */
    public void onNavigationChanged() {
        com.tellalor.immersionbar.h_2 immersionBar = (com.tellalor.immersionbar.h_2)this.target;
        if (immersionBar == null) return;
        boolean bl = immersionBar.m;
        if (!bl) return;
        immersionBar.h.getClass();
    }

    /**
     * k() runs first. When isEMUI3_x is true, d() is chosen only when m is set, f_2 is clear and
     * h.o is true, with c() otherwise; when it is false, c() is called directly. Both paths end
     * with onNavigationChanged().
     */
    public void onResume() {
        com.tellalor.immersionbar.h_2 immersionBar = (com.tellalor.immersionbar.h_2)this.target;
        if (immersionBar == null) return;
        immersionBar.k();
        boolean bl = OSUtils.isEMUI3_x();
        if (!bl) {
            immersionBar.c();
        } else {
            bl = immersionBar.m;
            if (bl) {
                bl = immersionBar.f_2;
                if (!bl) {
                    bl = immersionBar.h.o;
                    if (bl) {
                        immersionBar.d();
                    } else {
                        immersionBar.c();
                    }
                } else {
                    immersionBar.c();
                }
            } else {
                immersionBar.c();
            }
            this.onNavigationChanged();
            return;
        }
        this.onNavigationChanged();
        return;
    }

    /**
     * Fixes taskType at 7 so run() takes the bar branch; a null activity leaves target null, which
     * makes case 7 and every lifecycle method return early.
     */
    public TaskRunnable(Activity activity) {
        this.taskType = 7;
        if (activity == null) return;
        if (this.target != null) return;
        this.target = new com.tellalor.immersionbar.h_2(activity);
    }
}
