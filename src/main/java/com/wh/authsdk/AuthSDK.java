/*
 * Process-wide anti-addiction gate. init registers activity lifecycle callbacks, and each resume
 * posts either a one-time sync or a restore of the last dialog. After the sync, the server reply
 * and the stored AuthInfo in check decide whether to show the tip, verification or third-party
 * dialog, or to query play time for a minor. For minors, a Timer counts down the remaining time
 * and then shows the time-over dialog, whose exit ends the process. The newest activity in
 * mActivityList hosts every dialog. init must run first because mHandler and mContext are set only
 * there.
 */
package com.wh.authsdk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AuthSDK {

    /**
     * Timer period in milliseconds; each tick takes one unit off mSurplusTime.
     */
    public static final long SECOND = 1000;
    private static volatile AuthSDK mInstance;
    /**
     * Activities are appended on create or resume and removed on destroy; getContext treats the
     * last one as current.
     */
    private List<Activity> mActivityList = new ArrayList<>();
    private Context mContext;
    /**
     * Stays true until the delayed sync runnable runs. From then on, resumes only restore dialogs.
     */
    private boolean mNeedSync = true;
    private Handler mHandler;
    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks;
    private boolean mSyncRequested = false;
    /**
     * Remaining play time, reduced by one on each one-second tick, so the countdown treats it as
     * seconds.
     */
    private long mSurplusTime;
    private Timer mTimer;
    /**
     * Keeps startCountDown from scheduling a second Timer while one is active.
     */
    private boolean mTimerRunning = false;

    private void cancelCountDown() {
        // Also called from inside the timer task itself; clearing the flag allows a later
        // startCountDown to create a new Timer.
        if (mTimer != null && mTimerRunning) {
            mTimerRunning = false;
            mTimer.cancel();
        }
    }

    private void check() {
        // Clears the tracked dialog first, so a later resumeDlg has nothing stale to restore.
        AuthDialogManager.getInstance().reset();
        if (!needAuth()) return; //不需要认证，认证开关未开启，直接返回，不需要认证
        // A null record means no local verification at all. A record that is not authed gets the
        // verification dialog, while an authed adult falls through and plays with no restriction.
        AuthInfo info = AuthInfo.of(AuthPrefs.getInstance().getUid());
        if (info == null) {
            if (supportThirdAuth()) {
                // 请求第三方是否已认证
                AuthRefresher.refresh();
                // The third-party uid is read right after refresh returns; if it is still empty,
                // the plain tip dialog is shown.
                AuthInfo third = AuthInfo.of(AuthPrefs.getInstance().getThirdAuthUid());
                if (third != null) {
                    showUseThirdAuthTipDlg(third);
                    return;
                }
            }
            showAuthTipDlg();
            return;
        } else if (!info.isAuthed()) {
            showAuthDlg();
            return;
        }
        if (!info.isAdult()) {
            // 如果没有成年，需要根据实时和当前时间判断是否允许玩游戏
            checkTeenagerGameTime();
            return;
        }
    }

    private void checkRemainTime(PlayTimeInfo info) {
        // A missing result counts as no time left, which ends in the time-over dialog.
        if (info == null || info.isTimeOver()) {
            // 没有剩余时间，显示弹窗，退出游戏
            showAdultTimeOverDlg();
            return;
        }
        // 设置当前剩余时间
        mSurplusTime = info.getRemainTime();
        // 开始定时倒计时
        startCountDown();
    }

    /**
     * Returns null when no activity is tracked; every dialog method checks for that before showing
     * anything.
     */
    private Activity getContext() {
        AuthLogger.print("AuthSDK", mActivityList);
        if (mActivityList.isEmpty()) {
            return null;
        }
        int size = mActivityList.size();
        return mActivityList.get(size - 1);
    }

    public static AuthSDK getInstance() {
        // Locks on every call, not only on first creation; the volatile field makes the instance
        // visible to other threads.
        synchronized (AuthSDK.class) {
            if (mInstance == null) {
                mInstance = new AuthSDK();
            }
        }
        return mInstance;
    }

    private boolean isInstall(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        try {
            // With no tracked activity getContext is null, and the exception this causes is caught
            // here, so the method reports false.
            getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean needAuth() {
        String mode = AuthPrefs.getInstance().getAuthMode();
        // Only the exact value "no_need_auth" turns the checks off; a missing mode means
        // verification is required.
        return mode == null || !TextUtils.equals(mode, "no_need_auth");
    }

    private void onResume(final Activity act) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mNeedSync) {
                    sync();
                } else {
                    // 恢复弹窗
                    resumeDlg();
                }
            }
        };
        // The 600 ms delay lets the resumed activity settle before a dialog is attached to it.
        HandlerUtils.postDelayed(mHandler, runnable, 600L);
    }

    private void onUseThird(Context context, AuthInfo info) {
        AuthDialogManager.getInstance().reset();
        ToastUtils.show(context, String.format("%s%s", "虫虫助手", "快速认证成功，正在开始游戏~"));
        // Stores the third-party uid as the user's own uid, so later checks read this record; an
        // adult then simply continues.
        AuthPrefs.getInstance().saveAuthInfo(info.getUid());
        if (!info.isAdult()) {
            // 如果没有成年，需要根据实时和当前时间判断是否允许玩游戏
            checkTeenagerGameTime();
            return;
        }
    }

    private void resumeDlg() {
        // Restores the dialog that was current before the activity lost it, for example after
        // recreation; if it is still showing, nothing changes.
        Class<? extends Dialog> dialogClass = AuthDialogManager.getInstance().getCurrentDialogClass();
        if (dialogClass != null) {
            Dialog dialog = AuthDialogManager.getInstance().findDialog(getContext(), dialogClass);
            if (dialog != null && dialog.isShowing()) {
                return;
            }

            AuthDialogManager.getInstance().reset();
            if (dialogClass == AuthRequiredDialog.class) {
                showAuthDlg();
            } else if (dialogClass == AuthTipDialog.class) {
                showAuthTipDlg();
            } else if (dialogClass == AdultTimeOverDialog.class) {
                showAdultTimeOverDlg();
            } else if (dialogClass == ThirdAuthDialog.class) {
                AuthInfo third = AuthInfo.of(AuthPrefs.getInstance().getThirdAuthUid());
                if (third != null) {
                    showUseThirdAuthTipDlg(third);
                } else {
                    // A third-party dialog with no third-party record falls back to verification
                    // without the third-party option.
                    showAuthDlg(null);
                }
            }
        }
    }

    private void showAdultTimeOverDlg() {
        final Activity activity = getContext();
        // Without a live activity the process exits at once instead of showing the dialog.
        if (activity == null || activity.isFinishing()) {
            System.exit(-1);
            return;
        }
        String adultTimeOverMsg = AuthPrefs.getInstance().getAdultTimeOverMsg();
        if (TextUtils.isEmpty(adultTimeOverMsg)) {
            adultTimeOverMsg = "根据未成年人防沉迷保护法，您今日不允许进行登陆，您可在周五，周六，周日及节假日20:00-21:00进行游戏。";
        }
        AuthDialogManager.getInstance().showAdultTimeOverDialog(activity, adultTimeOverMsg, new AdultTimeOverDialog.OnExitListener() {
            @Override
            public void onExit() {
                // 退出按钮
                System.exit(-1);
            }
        });
    }

    private void showAuthDlg() {
        // A third-party record is offered only when the feature is enabled and the package is
        // installed.
        showAuthDlg(supportThirdAuth() ? AuthInfo.of(AuthPrefs.getInstance().getThirdAuthUid()) : null);
    }

    private void showAuthDlg(final AuthInfo third) {
        final Activity activity = getContext();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // A non-null third record makes the dialog offer the third-party shortcut, whose click
        // goes to onUseThird.
        AuthDialogManager.getInstance().showAuthRequiredDialog(activity, third != null, new AuthRequiredDialog.OnAuthResultListener() {
            @Override
            public void onResult(boolean success) {
                AuthDialogManager.getInstance().reset();
                // A failed or cancelled verification still falls back to the minor time check
                // instead of blocking outright. A verified minor gets the same check.
                if (!success) {
                    // 实名认证未成功，按未成年人规则检查游戏时间
                    checkTeenagerGameTime();
                } else {
                    showTeenagerGameTimeByAuthForNotAdult();
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUseThird(activity, third);
            }
        });
    }

    private void showAuthTipDlg() {
        final Activity activity = getContext();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String authTipMsg = AuthPrefs.getInstance().getAuthTipMsg();
        if (TextUtils.isEmpty(authTipMsg)) {
            authTipMsg = "游客（未实名用户）请完成实名认证才可游戏。";
        }
        // Retry reopens the verification dialog; exit ends the process.
        AuthDialogManager.getInstance().showAuthTipDialog(activity, authTipMsg, new AuthTipDialog.AuthTipListener() {
            @Override
            public void onExit() {
                System.exit(-1);
            }

            @Override
            public void onRetry() {
                showAuthDlg();
            }
        });
    }

    private void showTeenagerGameTimeByAuthForNotAdult() {
        if (!needAuth()) return; //不需要认证，认证开关未开启，直接返回，不需要认证
        // Re-reads the stored record written by the verification step, so only authed minors reach
        // the time check.
        AuthInfo info = AuthInfo.of(AuthPrefs.getInstance().getUid());
        if (info == null || !info.isAuthed() || info.isAdult()) {
            // 如果本地获取的用户信息为null或者 未实名或者 成年，则 显示正常游戏
            return;
        }
        // 非成年人，并且已经实名认证了，显示游戏时间
        checkTeenagerGameTime();
    }

    private void showUseThirdAuthTipDlg(final AuthInfo third) {
        final Activity activity = getContext();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        final String channelName = "虫虫助手"; // 展示的渠道名
        final String authName = "已经在虫虫助手"; // 展示给用户的实名认证来源

        // The second format argument is the source phrase when the channel name is non-empty, and
        // an empty string otherwise.
        AuthDialogManager.getInstance().showThirdAuthDialog(activity,
                String.format("游客（未实名用户）请完成实名认证才可游戏。\n当前游戏已接入%s快速认证服务。如果您%s通过了国家网络防沉迷实名认证系统的真实认证，此服务可帮助您:", channelName, TextUtils.isEmpty(channelName) ? "" : authName),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAuthDlg(third);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onUseThird(activity, third);
                    }
                });
    }

    private void startCountDown() {
        // Without this guard, a repeated time check would run two timers that both decrement
        // mSurplusTime.
        if (mTimerRunning) {
            return;
        }

        mTimerRunning = true;
        mTimer = new Timer();
        // The first tick runs immediately. With 3 left, ticks at 0 s, 1 s and 2 s give 2, 1 and 0,
        // so the dialog is posted at about 2 s.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mSurplusTime--;
                if (mSurplusTime < 1) { //当过了时间，显示弹窗，退出游戏
                    // The tick runs on the Timer thread, so the dialog is posted to the
                    // main-thread handler.
                    HandlerUtils.post(mHandler, new Runnable() {
                        @Override
                        public void run() {
                            showAdultTimeOverDlg();
                        }
                    });
                    cancelCountDown();
                }
            }
        }, 0, SECOND);
    }

    private boolean supportThirdAuth() {
        return AuthPrefs.getInstance().isThirdAuthEnabled() && isInstall(AuthPrefs.getInstance().getThirdPackageName());
    }


    private void sync() {
        try {//当前处于防沉迷弹窗，直接返回
            // Any exception from this lookup, including one from a null dialog, is swallowed, and
            // the sync goes ahead.
            Dialog dlg = AuthDialogManager.getInstance().getCurrentDialog(getContext());
            AuthLogger.print("AuthSDK", dlg);
            if (dlg.isShowing()) {
                return;
            }
        } catch (Exception e) {
        }

        // mSyncRequested is set once and never cleared here, so the delayed sync runs at most once per
        // process. After that, resumes only restore dialogs.
        if (mSyncRequested) {
            return;
        }
        mSyncRequested = true;
        // Every branch sets mNeedSync to false. Only a missing, unverified or minor record
        // triggers a server sync, and an authed adult just stops syncing.
        HandlerUtils.postDelayed(mHandler, new Runnable() {
            @Override
            public void run() {
                AuthInfo info = AuthInfo.of(AuthPrefs.getInstance().getUid());
                if (info == null || !info.isAuthed()) {
                    mNeedSync = false;
                    syncGameAuthInfo();
                    return;
                }
                if (!info.isAdult()) {
                    mNeedSync = false;
                    syncGameAuthInfo();
                    return;
                }
                mNeedSync = false;
            }
        }, 500L);
    }

    private void syncGameAuthInfo() {
        AuthRequest request = new SyncAuthRequest(mContext);
        // Both outcomes re-run check; a failure first shows the server message as a toast.
        request.setCallback(new AuthRequest.RequestCallback() {
            @Override
            public void onFailure(int errCode, String msg) {
                ToastUtils.show(mContext, msg);
                check();
            }

            @Override
            public void onSuccess(Object obj) {
                // 同步信息成功后，重新检查认证状态
                check();
            }
        });
        request.execute();
    }

    public void checkTeenagerGameTime() {
        AuthRequest request = new TeenagerTimeRequest(mContext);
        request.setCallback(new AuthRequest.RequestCallback() {
            @Override
            public void onFailure(int errCode, String msg) {
                showAdultTimeOverDlg();
            }

            @Override
            public void onSuccess(Object obj) {
                checkRemainTime((PlayTimeInfo) obj);
            }
        });
        request.execute();
    }

    public Context getCurrentContext() {

        // Falls back to the context from init when no activity is tracked; before init this is
        // null.
        Context ctx = getContext();
        // 没有可用的 Activity 时返回初始化时传入的 context
        if (ctx == null) {
            ctx = mContext;
        }
        return ctx;
    }

    public void init(Context context) {
        mContext = context;
        // The handler is bound to the main looper, so posted dialog work runs on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());

        mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (!mActivityList.contains(activity)) {
                    mActivityList.add(activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Adding on resume as well covers activities created before the callbacks were
                // registered.
                if (!mActivityList.contains(activity)) {
                    mActivityList.add(activity);
                }
                // When AuthApplication reports isVs, resumes neither sync nor restore dialogs.
                if (AuthApplication.getIns().isVs()) {
                    return;
                }
                AuthSDK.this.onResume(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Dropping the destroyed activity keeps getContext from handing it to a dialog,
                // and its dialogs are released with it.
                mActivityList.remove(activity);
                AuthDialogManager.getInstance().removeDialog(activity);
            }
        };
        // Callbacks are registered only when the application context is an Application; otherwise
        // no activities are ever tracked.
        if (context.getApplicationContext() instanceof Application) {
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        }
    }

}
