package app.dpc.work;

import android.accounts.Account;
import android.app.Application;
import android.app.DownloadManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.widget.TargetHolder;
import androidx.appcompat.widget.m0_2;
import androidx.appcompat.widget.HeartbeatManager;

import agent.task.AuthenticatorHost;
import agent.task.DownloadTask;
import agent.task.EnrollmentManager;
import agent.task.PlayStoreInstaller;
import task.PolicyEnforcer;
import agent.task.ProvisioningError;
import agent.task.SetupStepCallback;
import task.WorkAccountAddedHandler;

import com.zenroren.device.admin.DeviceAdminPolicy;

import events.ClientConfig;
import events.ErrorReporter;
import events.Event;
import events.EventBus;
import events.ServiceConnection;

import admin.DeviceAdminHelper;
import common.PolicyStore;
import common.WorkSpec;

import executor.WorkTimer;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import dispatch.Executor2;

import org.xmlpull.v1.XmlPullParserException;

import contexts.ExecutorHolder;

import app.enrollment.WorkAccountCallback;

import policy.FutureResults;
import app.policy.WorkLogger;

import storage.WorkDatabase;
import storage.WorkRecord;

import callback.Receiver;
import constraints.ConstraintListeners;
import delayed.DelayedScheduler;
import foreground.ForegroundDispatcher;
import ids.WorkIds;
import jobs.ScheduledTask;
import app.license.LicenseChecker;
import limited.BoundedDispatcher;
import app.integrity.AgentLogger;
import recreate.RecreationCallbacks;
import recreate.Recreator;

/**
 * Library copies (WorkManager, Guava, kotlinx.coroutines and appcompat internals) moved out of
 * TaskRunnable unchanged: no job reaches these kinds. It stays outside the build.
 */
final class TaskRunnableLibraryKinds {
    public Object argument;
    public int kind;
    public Object target;

    /**
     * The next run is scheduled in finally, so a task that throws still schedules the following
     * one. Scheduling happens while holding the timer's lock.
     */
    private void runThenScheduleNext() {
        try {
            ((Runnable) this.argument).run();
        } finally {
            synchronized (((WorkTimer) this.target).lock) {
                ((WorkTimer) this.target).scheduleNext();
            }
        }
    }

    @Override
    public void run() {
        int i = 0;
        switch (this.kind) {
            case 0:
                ResultCallback callback = (ResultCallback) this.argument;
                Object result;
                try {
                    // A failed computation arrives wrapped in ExecutionException, so the callback
                    // gets the underlying cause. onSuccess runs outside the try, so anything it
                    // throws is not turned into onFailure.
                    result = FutureResults.getDone((PendingResult) this.target);
                } catch (ExecutionException e) {
                    callback.onFailure(e.getCause());
                    return;
                } catch (RuntimeException | Error e2) {
                    callback.onFailure(e2);
                    return;
                }
                callback.onSuccess(result);
                return;
            case 1:
                WorkSpec workSpec = (WorkSpec) this.target;
                WorkLogger.get().debug(DelayedScheduler.TAG, "Scheduling work " + workSpec.id);
                ((DelayedScheduler) this.argument).scheduler.schedule(workSpec);
                return;
            case 2:
                PolicyEnforcer policyEnforcer = (PolicyEnforcer) this.argument;
                Context context = policyEnforcer.context;
                // Changing account management needs device or profile owner rights, so nothing is
                // read or changed without them.
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService("device_policy");
                if (!(devicePolicyManager.isDeviceOwnerApp(context.getPackageName()) || devicePolicyManager.isProfileOwnerApp(context.getPackageName()))) {
                    Log.e("dpcsupport", "Unable to enforce account management whitelist: caller is not device/profile owner");
                    return;
                }
                String string = context.getSharedPreferences("com.google.android.apps.work.dpcsupport.AccountManagementWhitelistEnforcer", 0).getString("key_admin_component", (String) null);
                ComponentName unflattenFromString = string == null ? null : ComponentName.unflattenFromString(string);
                Set<String> stringSet = context.getSharedPreferences("com.google.android.apps.work.dpcsupport.AccountManagementWhitelistEnforcer", 0).getStringSet("key_account_management_whitelist", (Set) null);
                Set<String> stringSet2 = context.getSharedPreferences("com.google.android.apps.work.dpcsupport.AccountManagementWhitelistEnforcer", 0).getStringSet("key_package_whitelist", (Set) null);
                // Both the admin component and at least one of the two stored sets are needed
                // before any account type is touched.
                if (unflattenFromString == null || (stringSet2 == null && stringSet == null)) {
                    Log.w("dpcsupport", "Account management whitelist has not been set up");
                    return;
                }
                PackageManager packageManager = context.getPackageManager();
                // Each authenticator service is mapped from its account type to its package. If
                // two packages declare the same type, the later one in the list wins.
                List<ResolveInfo> queryIntentServices = packageManager.queryIntentServices(new Intent("android.accounts.AccountAuthenticator"), 128);
                Map<String, String> map = Collections.EMPTY_MAP;
                // With no query result the map stays empty, so the loop below leaves every account
                // type as it was.
                if (queryIntentServices == null) {
                    Log.e("dpcsupport", "Unable to query authenticator types");
                } else {
                    HashMap hashMap = new HashMap();
                    for (ResolveInfo resolveInfo : queryIntentServices) {
                        XmlResourceParser loadXmlMetaData = resolveInfo.serviceInfo.loadXmlMetaData(packageManager, "android.accounts.AccountAuthenticator");
                        if (loadXmlMetaData != null) {
                            try {
                                String str2 = resolveInfo.serviceInfo.packageName;
                                hashMap.put(HeartbeatManager.s(packageManager, loadXmlMetaData, str2), str2);
                            } catch (IOException | XmlPullParserException e3) {
                                Log.e("dpcsupport", "Unable to parse authenticator type", e3);
                            } catch (PackageManager.NameNotFoundException e4) {
                                Log.e("dpcsupport", "Application does not exist", e4);
                            }
                        }
                    }
                    map = hashMap;
                }
                DevicePolicyManager devicePolicyManager2 = (DevicePolicyManager) context.getSystemService("device_policy");
                for (Map.Entry next : map.entrySet()) {
                    String str3 = (String) next.getKey();
                    // An account type stays manageable when no whitelist is set or either whitelist allows it.
                    boolean z = (stringSet2 == null && stringSet == null) || ((stringSet2 != null && stringSet2.contains(next.getValue())) || (stringSet != null && stringSet.contains(str3)));
                    // Account types are matched against the type set, and their packages against
                    // the package set. A type allowed by neither is disabled.
                    devicePolicyManager2.setAccountManagementDisabled(unflattenFromString, str3, !z);
                    Log.i("dpcsupport", "account management for type " + str3 + ": " + (z ? "ENABLED" : "DISABLED"));
                }
                return;
            case 4:
                ((AuthenticatorHost) this.argument).handle((HeartbeatManager) this.target);
                return;
            case 8:
                ForegroundDispatcher dispatcher = (ForegroundDispatcher) this.argument;
                WorkDatabase database = dispatcher.workManager.database;
                String str4 = (String) this.target;
                WorkSpec trackedSpec = null;
                // The spec is read under the database lock, then registered under the dispatcher's
                // own lock, so neither lock is held while taking the other. An unknown id, or a
                // spec without constraints, is ignored.
                synchronized (database.lock) {
                    WorkRecord record = database.find(str4);
                    if (record != null) {
                        trackedSpec = record.workSpec;
                    }
                }
                if (trackedSpec != null && trackedSpec.hasConstraints()) {
                    synchronized (dispatcher.lock) {
                        dispatcher.trackedSpecs.put(WorkIds.keyOf(trackedSpec), trackedSpec);
                        ServiceConnection job = ConstraintListeners.listen(dispatcher.constraintsTracker, trackedSpec, (ClientConfig) dispatcher.taskExecutor.dispatcher, dispatcher);
                        dispatcher.trackedJobs.put(WorkIds.keyOf(trackedSpec), job);
                    }
                }
                return;
            case 9:
                ((EventBus) this.argument).post((Event) this.target);
                return;
            case 10:
                ((EventBus) this.target).postTask((ScheduledTask) this.argument);
                return;
            case 11:
                runThenScheduleNext();
                return;
            case 12:
                // Runs queued tasks in batches of 16, then hands the rest back to the dispatcher.
                while (true) {
                    // A throwing task is reported and the loop moves on, so one failure does not
                    // drop the tasks queued behind it.
                    try {
                        ((Runnable) this.target).run();
                    } catch (Throwable th2) {
                        ErrorReporter.report(th2, ExecutorHolder.EMPTY);
                    }
                    BoundedDispatcher boundedDispatcher = (BoundedDispatcher) this.argument;
                    Runnable q = boundedDispatcher.pollTask();
                    if (q != null) {
                        this.target = q;
                        i++;
                        // After 16 tasks have run, the task just polled becomes target, and this
                        // runnable is dispatched again to run it. The thread is given up between
                        // batches rather than draining the whole queue at once.
                        if (i >= 16) {
                            Executor2 executor2 = boundedDispatcher.dispatcher;
                            executor2.dispatch(boundedDispatcher, this);
                            return;
                        }
                    } else {
                        return;
                    }
                }
            case 13:
                ((RecreationCallbacks) this.target).current = this.argument;
                return;
            case 14:
                ((Application) this.target).unregisterActivityLifecycleCallbacks((RecreationCallbacks) this.argument);
                return;
            case 15:
                Object obj2 = this.target;
                try {
                    // The stop method that takes a reason is preferred, and the one without a
                    // reason is the fallback.
                    if (Recreator.stopWithReason != null) {
                        Recreator.stopWithReason.invoke(obj2, this.argument, Boolean.FALSE, "AppCompat recreation");
                    } else {
                        Recreator.stopWithoutReason.invoke(obj2, this.argument, Boolean.FALSE);
                    }
                    return;
                } catch (RuntimeException e6) {
                    RuntimeException runtimeException = e6;
                    // Only a plain RuntimeException whose message starts with "Unable to stop" is
                    // rethrown. Its subclasses and other messages are dropped silently, and any
                    // other Throwable is only logged.
                    if (runtimeException.getClass() == RuntimeException.class && runtimeException.getMessage() != null && runtimeException.getMessage().startsWith("Unable to stop")) {
                        throw runtimeException;
                    }
                    return;
                } catch (Throwable th3) {
                    Log.e("ActivityRecreator", "Exception while invoking performStopActivity", th3);
                    return;
                }
            case 16:
                m0_2 fontHolder = (m0_2) ((TargetHolder) this.target).target;
                // With no holder attached, the typeface is dropped.
                if (fontHolder != null) {
                    fontHolder.b((Typeface) this.argument);
                    return;
                }
                return;
            // Every kind above 16, and any negative kind, goes to a Receiver.
            default:
                ((Receiver) this.target).receive(this.argument);
                return;
        }
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 0:
                // Only kind 0 gets a custom description, which includes its callback. Other kinds
                // use Object's default.
                PolicyStore policyStore = new PolicyStore(TaskRunnable.class.getSimpleName());
                LicenseChecker licenseChecker = new LicenseChecker(4);
                ((LicenseChecker) policyStore.tail).other = licenseChecker;
                policyStore.tail = licenseChecker;
                licenseChecker.value = (ResultCallback) this.argument;
                return policyStore.toString();
            default:
                return super.toString();
        }
    }
}
