/*
 * Static dialog factories. Most return an AlertDialog.Builder that is not yet shown, so the caller
 * can add to it and then call show. buildOKButtonDialog and buildQuitDialog show their dialogs at
 * once.
 */
package com.solralix.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.solralix.moneytree.QuitActivity;

/**
 * Builds the app's dialogs (framework AlertDialog / ProgressDialog).
 */
public class DialogMag {

    /** A progress dialog with the title and message, not yet shown. */
    @SuppressWarnings("deprecation")
    public static ProgressDialog buildDialog2(Context context, String title, String msg) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        // Indeterminate means a spinner with no progress value.
        dialog.setIndeterminate(true);
        // Touching outside does not close the dialog, but the back key still can, since cancelable
        // is left at its default.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /** "确定" runs ok, "取消" closes the dialog. */
    public static AlertDialog.Builder buildEnsureDialog(Context context, String title, String msg,
            DialogInterface.OnClickListener ok) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("确定", ok)
                .setNegativeButton("取消", null);
    }

    /** As buildEnsureDialog, but the dialog can only be left through its buttons. */
    public static AlertDialog.Builder buildEnsureDialog2(Context context, String title, String msg,
            DialogInterface.OnClickListener ok) {
        // setCancelable returns the same builder, so this is buildEnsureDialog's builder with one
        // more setting.
        return buildEnsureDialog(context, title, msg, ok).setCancelable(false);
    }

    /**
     * Two choices: positiveText runs positive, negativeText runs negative (note the order of the
     * labels: the negative one comes first).
     */
    public static AlertDialog.Builder buildChioceDialog(Context context, String title, String msg,
            DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative,
            String negativeText, String positiveText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // With a null title no title is set, so the dialog shows only its message and buttons.
        if (title != null) {
            builder.setTitle(title);
        }
        // Each label is paired with its own listener, so swapping the two text arguments swaps
        // which action each label triggers.
        return builder.setMessage(msg)
                .setPositiveButton(positiveText, positive)
                .setNegativeButton(negativeText, negative);
    }

    /** Shows a notice with a single "确定" button. */
    public static void buildOKButtonDialog(Context context, String title, String msg) {
        // A null listener means "确定" only dismisses the dialog. Because the dialog is shown
        // immediately, context must be a running Activity.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * Asks whether to quit; "确定" closes the app's task through QuitActivity (extra "quit"=true,
     * CLEAR_TOP: the screens above it close, and it finishes itself in onStart). time is the time
     * of the back key press.
     */
    public static void buildQuitDialog(final Context context, long time) {
        // Shown at once; the negative button has no listener and simply closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage("确定要退出吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener captures context, which is why the parameter is final. The
                        // Intent is built only when "确定" is pressed.
                        Intent intent = new Intent(context, QuitActivity.class);
                        intent.putExtra("quit", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
