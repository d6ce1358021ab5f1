/*
 * Shows a black launch screen with a centred notice, then one second later starts a storage-access
 * check that leads to extracting game files and starting the game. Control runs from onCreate to
 * checkPermission, which loops back through onActivityResult or onRequestPermissionsResult until
 * access is granted or stops after a permanent denial. From there it goes to unzip, which swaps
 * the notice for a progress layout and either hands off to a DialogUtils dialog or starts a worker
 * thread. That leads to onUnZip, which calls the subclass's doUnzip, records the extraction, then
 * shows a TipDialog or calls startGame. Subclasses supply doUnzip, doStartGame and
 * needCheckPermission.
 */
package com.dalmeria.core;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;

public abstract class BaseActivity extends Activity {

    /**
     * These two codes tell a runtime permission result apart from a return from the
     * all-files-access settings screen.
     */
    private static final int REQUEST_PERMISSION = 1199;
    private static final int REQUEST_CODE_EXTERNAL_STORAGE_MANAGER = 1577;

    /**
     * Both views are built in onCreate, and unzip toggles them, so unzip must not run before
     * onCreate.
     */
    private TextView mTipTV;
    private LinearLayout mUnzipLayout;

    /**
     * This is written on the extraction thread in onUnZip before the runOnUiThread post that reads
     * it through hasTip, so the UI code sees the value for the current run.
     */
    private boolean mHasTip;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The whole screen is built in code, with no layout resource; the notice and the progress
        // layout are both centred in this RelativeLayout and overlap, with only one visible at a
        // time.
        RelativeLayout layout = new RelativeLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        setContentView(layout);

        TextView textView = new TextView(this);
        textView.setText("\u5065\u5eb7\u6e38\u620f\u5fe0\u544a\n\n\u62b5\u5236\u4e0d\u826f\u6e38\u620f\uff0c\u62d2\u7edd\u76d7\u7248\u6e38\u620f\u3002\n\u6ce8\u610f\u81ea\u6211\u4fdd\u62a4\uff0c\u8c28\u9632\u53d7\u9a97\u4e0a\u5f53\u3002\n\u9002\u5ea6\u6e38\u620f\u76ca\u8111\uff0c\u6c89\u8ff7\u6e38\u620f\u4f24\u8eab\u3002\n\u5408\u7406\u5b89\u6392\u65f6\u95f4\uff0c\u4eab\u53d7\u5065\u5eb7\u751f\u6d3b\u3002");
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        textView.setGravity(Gravity.CENTER);
        textView.setLineSpacing(0f, 1.2f);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        textView.setLayoutParams(lp);
        layout.addView(textView);
        mTipTV = textView;

        // It starts GONE, and unzip shows it in place of the notice once extraction begins.
        mUnzipLayout = new LinearLayout(this);
        mUnzipLayout.setOrientation(LinearLayout.VERTICAL);
        mUnzipLayout.setGravity(Gravity.CENTER);
        mUnzipLayout.setVisibility(View.GONE);
        textView = new TextView(this);
        textView.setText("正在释放游戏文件，请耐心等待...");
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        textView.setGravity(Gravity.CENTER);
        mUnzipLayout.addView(textView);
        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        progressBar.setPadding(0, 20, 0, 20);
        mUnzipLayout.addView(progressBar);
        lp = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mUnzipLayout.setLayoutParams(lp);
        layout.addView(mUnzipLayout);

        // The runnable is posted on the main thread, so the check runs there after the notice has
        // been visible for 1000 ms.
        layout.postDelayed(new Runnable() {
            @Override
            public void run() {
                runCheckPermission(BaseActivity.this);
            }
        }, 1000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A return from the settings screen carries no grant result, so checkPermission re-reads
        // Environment.isExternalStorageManager and reopens the settings screen if access is still
        // missing.
        if (requestCode == REQUEST_CODE_EXTERNAL_STORAGE_MANAGER) {
            checkPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After a permanent denial the request would fail at once again, so it is not repeated.
        if (requestCode == REQUEST_PERMISSION && (doCheckPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            checkPermission();
        }
    }

    public abstract void doUnzip();

    public abstract void doStartGame();

    public abstract boolean needCheckPermission();

    /**
     * The method reads the whole asset into one buffer sized by available() and decodes it with
     * the platform default charset; any failure is rethrown unchecked.
     */
    public String readStringFile(String fileName) {
        String result;
        try {
            InputStream is = getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            result = new String(buffer);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * Calling finish after doStartGame removes this launcher from the back stack.
     */
    public void startGame() {
        doStartGame();
        finish();
    }

    /**
     * This runs on the main thread. When checkZipSDK has shown its dialog, extraction is left to
     * that dialog's callback. Otherwise it runs on a new thread, so the spinner can draw
     * meanwhile.
     */
    public void unzip() {
        mTipTV.setVisibility(View.GONE);
        mUnzipLayout.setVisibility(View.VISIBLE);

        if (checkZipSDK()) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                runUnZip(BaseActivity.this);
            }
        }).start();
    }

    public static boolean hasTip(BaseActivity activity) {
        return activity.mHasTip;
    }

    /**
     * The decision order is the subclass opt-out first, then all-files access on Android 11 and
     * later, then the WRITE_EXTERNAL_STORAGE runtime grant on older versions.
     */
    private void checkPermission() {
        if (!needCheckPermission()) {
            unzip();
            return;
        }

        // From Android 11 on, the runtime request path is not used. The answer returns through
        // onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                unzip();
            } else {
                requestExternalStorageManager(this);
            }
            return;
        }

        boolean granted = doCheckPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (granted) {
            unzip();
            return;
        }

        // If the user denies, onRequestPermissionsResult calls checkPermission again, which asks
        // again, unless the denial is permanent. There is no path to unzip() without a grant.
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
    }

    /**
     * If both the extraction flag and DialogUtils.isAppInstalled are true, it returns false and
     * unzip extracts on a thread. Otherwise it returns whether asset "abcetsd" exists. When it
     * exists, the dialog is shown and true is returned. When it is missing, false is returned and
     * normal extraction follows.
     */
    private boolean checkZipSDK() {
        if (DataUtils.isGameResourcesExtracted(this) && DialogUtils.isAppInstalled(this)) {
            return false;
        }

        boolean exists = DataUtils.isAssetFileExists(this, "abcetsd");
        if (exists) {
            // Exit ends the activity and the process. Extract runs onUnZip directly in the
            // callback, without the worker thread that unzip uses.
            DialogUtils.showAppDialog(this, new DialogUtils.OnExitListener() {
                @Override
                public void onExit() {
                    finish();
                    System.exit(0);
                }
            }, new DialogUtils.OnExtractListener() {
                @Override
                public void onExtract() {
                    runUnZip(BaseActivity.this);
                }
            });
        }
        return exists;
    }

    /**
     * It asks the context whether this process's own pid and uid hold perm.
     */
    private boolean doCheckPermission(String perm) {
        int pid = Process.myPid();
        int uid = Process.myUid();
        int res = checkPermission(perm, pid, uid);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * The subclass's doUnzip runs on the calling thread, and the UI work is posted afterwards. The
     * extracted flag is set only if doUnzip returns without throwing.
     */
    private void onUnZip() {
        mHasTip = DataUtils.isAssetFileExists(getBaseContext(), "abctip");

        doUnzip();

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The flag is recorded before the game starts, so checkZipSDK sees it on the next
                // launch.
                DataUtils.setGameResourcesExtracted(BaseActivity.this);

                if (hasTip(BaseActivity.this)) {
                    TipDialog dialog = new TipDialog(BaseActivity.this);
                    dialog.setCancelListener(new TipDialog.OnCancelListener() {
                        @Override
                        public void onCancel() {
                            startGame();
                        }
                    });

                    dialog.show();
                } else {
                    startGame();
                }
            }
        });
    }

    /**
     * These static trampolines let the anonymous runnables and listeners reach the private
     * instance methods.
     */
    public static void runCheckPermission(BaseActivity activity) {
        activity.checkPermission();
    }

    public static void runUnZip(BaseActivity activity) {
        activity.onUnZip();
    }

    /**
     * This opens the per-app all-files-access page. If starting it throws, the exception is
     * dropped, so no activity result arrives and checkPermission is not called again.
     */
    private void requestExternalStorageManager(Activity activity) {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, REQUEST_CODE_EXTERNAL_STORAGE_MANAGER);
        } catch (Exception e) {
            // ignore
        }
    }
}
