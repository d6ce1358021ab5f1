package com.dalmeria.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AppDialog {
    private AppDialog() {
    }

    
    /**
     * Overloads differ only in the text type. Size is in sp, and bold keeps the current typeface
     * family.
     */
    static TextView createTextView(Context context, SpannableString text, int textSize, boolean isBold, int color) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(textSize);
        textView.setTextColor(color);
        if (isBold) {
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        }
        return textView;
    }

    
    private static TextView createTextView(Context context, SpannableStringBuilder text, int textSize, boolean isBold, int color) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(textSize);
        textView.setTextColor(color);
        if (isBold) {
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        }
        return textView;
    }

    
    static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel, e.g. 24 dp at density 2.75 gives 66.0 + 0.5, truncated to
        // 66.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static final class AppDialogState {
        public final boolean isInstalled;
        public final SpannableStringBuilder content;
        public final String rightButtonText;

        public AppDialogState(boolean isInstalled, SpannableStringBuilder content, String rightButtonText) {
            this.isInstalled = isInstalled;
            this.content = content;
            this.rightButtonText = rightButtonText;
        }
    }

    /**
     * Builds the message, button label and install flag from the current install state, so the
     * dialog and the polling loop render the same texts. The span covers only the middle segment
     * between normalEnd and appEnd, which is the part shown in red.
     */
    public static AppDialogState getAppDialogState(Context context) {
        boolean isInstalled = DialogUtils.isAppInstalled(context);
        SpannableStringBuilder content = new SpannableStringBuilder();
        content.append("该游戏需要");
        int normalEnd = content.length();
        content.append(DataUtils.base64Decode("6Jmr6Jmr5Yqp5omL5qih5ouf5Zmo"));
        int appEnd = content.length();
        content.append(isInstalled ? "插件解压" : "插件支持下才可运行");
        // normalEnd and appEnd are taken right after each append, so the red span always matches
        // the decoded segment whatever its length. EXCLUSIVE_EXCLUSIVE keeps the color from
        // spreading to text appended next to it.
        content.setSpan(new ForegroundColorSpan(0xFFFF0000), normalEnd, appEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        String rightButtonText = isInstalled ? "立即解压" : "立即下载";
        return new AppDialogState(isInstalled, content, rightButtonText);
    }

    private static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            return wm.getDefaultDisplay().getWidth();
        }
        // Fallback width when no WindowManager is available.
        return 1080;
    }

    
    public static void showAppDialog(final Context context, final DialogUtils.OnExitListener exitListener, final DialogUtils.OnExtractListener extractListener) {
        final AppDialogState state = getAppDialogState(context);

        final LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dpToPx(context, 24), dpToPx(context, 24), dpToPx(context, 24), dpToPx(context, 16));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFFFFFFF);
        background.setCornerRadius(dpToPx(context, 8));
        container.setBackground(background);
        container.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView titleTextView = createTextView(context, new SpannableString("温馨提示"), 18, true, 0xFF333333);
        titleTextView.setGravity(Gravity.CENTER);
        // The title has a fixed 300 dp width, not the container width.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                dpToPx(context, 300),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.bottomMargin = dpToPx(context, 16);
        container.addView(titleTextView, titleParams);

        final TextView contentTv = createTextView(context, state.content, 16, false, 0xFF333333);
        contentTv.setGravity(Gravity.CENTER);
        contentTv.setLineSpacing(0, 1.2f);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        contentParams.bottomMargin = dpToPx(context, 8);
        container.addView(contentTv, contentParams);

        final LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(context, 35));
        buttonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        buttonLayoutParams.topMargin = dpToPx(context, 16);
        container.addView(buttonLayout, buttonLayoutParams);

        TextView leftButton = createTextView(context, new SpannableString("退出游戏"), 14, false, 0xFFDC5342);
        GradientDrawable leftBg = new GradientDrawable();
        leftBg.setColor(Color.parseColor("#E8E8E8"));
        leftBg.setCornerRadius(dpToPx(context, 13));
        leftButton.setBackground(leftBg);
        // Replaces the color passed to createTextView just above.
        leftButton.setTextColor(Color.parseColor("#999999"));
        leftButton.setGravity(Gravity.CENTER);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (exitListener != null) {
                    exitListener.onExit();
                }
            }
        });
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT);
        // Both buttons have weight 1 and width 0, so they split the row evenly after the 15 dp
        // gap.
        leftParams.weight = 1;
        buttonLayout.addView(leftButton, leftParams);

        final TextView rightButton = createTextView(context, new SpannableString(state.rightButtonText), 14, false, 0xFFDC5342);
        GradientDrawable rightBg = new GradientDrawable();
        rightBg.setColor(0xFFDC5342);
        rightBg.setCornerRadius(dpToPx(context, 13));
        rightButton.setBackground(rightBg);
        // Replaces the color passed to createTextView, so the white label shows on the red
        // background.
        rightButton.setTextColor(0xFFFFFFFF);
        rightButton.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT);
        rightParams.weight = 1;
        rightParams.leftMargin = dpToPx(context, 15);
        buttonLayout.addView(rightButton, rightParams);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, 
                android.R.style.Theme_DeviceDefault_Dialog_Alert);
        builder.setView(container);
        // Back and outside touches cannot close the dialog; it closes only through the buttons or
        // code.
        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();
        
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Install state is read again at click time rather than taken from state, so the
                // action matches the present state even between polling ticks.
                if (DialogUtils.isAppInstalled(context)) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    DialogUtils.showExtractDialog(context, extractListener);
                } else {
                    DialogUtils.showDownloadDialog(context, new DialogUtils.DownloadListener() {
                        @Override
                        public void onProgress(int percentage) {
                        }

                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onError(String errorMessage) {
                        }
                    });
                }
            }
        });

        final Handler handler = new Handler(Looper.getMainLooper());
        // A one-element array lets the anonymous Runnable update the last seen state, since
        // captured locals must be final.
        final boolean[] lastInstallState = {state.isInstalled};
        // Polls the install state every 500 ms while the dialog is showing and refreshes the texts on change
        final Runnable checkInstallStateRunnable = new Runnable() {
            @Override
            public void run() {
                // Polling stops by itself once the dialog is no longer showing, because the
                // reschedule at the end is skipped.
                if (!dialog.isShowing()) {
                    return;
                }
                boolean currentInstallState = DialogUtils.isAppInstalled(context);
                // Views are rewritten only when the install state flips, not on every 500 ms tick.
                if (currentInstallState != lastInstallState[0]) {
                    lastInstallState[0] = currentInstallState;
                    AppDialogState newState = getAppDialogState(context);
                    contentTv.setText(newState.content);
                    rightButton.setText(newState.rightButtonText);
                }
                // The Runnable reposts itself, so exactly one chain runs per post from onShow.
                handler.postDelayed(this, 500);
            }
        };

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Polling starts only after the dialog is on screen; starting earlier would end at
                // once on the isShowing check.
                handler.post(checkInstallStateRunnable);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Removes any pending tick so the chain does not outlive the dialog.
                handler.removeCallbacks(checkInstallStateRunnable);
            }
        });

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // Done before show, while the window has no content yet.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            WindowManager.LayoutParams params = window.getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.dimAmount = 0.6f;
            // The window takes 80% of the screen width, e.g. 1080 px gives 864 px.
            params.width = (int) (getScreenWidth(context) * 0.8);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

        showDialog(context, dialog);
    }

    
    private static void showDialog(Context context, final AlertDialog dialog) {
        // The dialog is shown only for a live Activity. For any other Context, or a finishing
        // Activity, nothing appears and neither listener can fire.
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            if (!activity.isFinishing()) {
                // Posting to the UI thread lets callers invoke this from a background thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show();
                    }
                });
            }
        }
    }
}
