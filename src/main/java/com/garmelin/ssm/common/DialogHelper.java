/*
 * Static helpers that show toasts and AlertDialogs built with the app's MyAlertDialogStyle theme
 * and its Yes, No and OK string resources. The toast helpers do nothing when the context is null,
 * while the dialog helpers pass the context straight to the builder. Listeners go directly to the
 * buttons, so a null listener gives a button that only dismisses the dialog.
 */
package com.garmelin.ssm.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.garmelin.ssm21.R;

public class DialogHelper {
	/**
	 * A null context skips the toast instead of throwing.
	 */
	public static void showLongToast(Context context, int resId) {
		if (context != null) {
			Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
		}
	}

	

	public static void showShortToast(Context context, int resId) {
		if (context != null) {
			Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
		}
	}
	
	public static void showShortToastText(Context context, String text) {
		if (context != null) {
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
	}

	public static void showConfirmDialog(Context context, int iconId, int titleId, int messageId, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
		new AlertDialog.Builder(context, R.style.MyAlertDialogStyle).setIcon(iconId).setTitle(titleId).setMessage(messageId).setPositiveButton(R.string.Yes, yesListener).setNegativeButton(R.string.No, noListener).show();
	}

	/**
	 * Cancelling the dialog, for example with Back, calls cancelListener rather than either button
	 * listener.
	 */
	public static void showCancelableConfirmDialog(Context context, int titleId, int messageId, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(context, R.style.MyAlertDialogStyle).setTitle(titleId).setMessage(messageId).setOnCancelListener(cancelListener).setPositiveButton(R.string.Yes, yesListener).setNegativeButton(R.string.No, noListener).show();
	}

	/**
	 * Shows nothing when shouldShow is false. When the dialog is shown, setCancelable(false) means
	 * only the OK button closes it.
	 */
	public static void showOkDialogIfEnabled(Context context, int iconId, int messageId, DialogInterface.OnClickListener listener, boolean shouldShow) {
		if (shouldShow) {
			new AlertDialog.Builder(context, R.style.MyAlertDialogStyle).setIcon(iconId).setMessage(messageId).setCancelable(false).setPositiveButton(R.string.OK, listener).show();
		}
	}

	public static void showYesNoDialog(Context context, int messageId, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
		new AlertDialog.Builder(context, R.style.MyAlertDialogStyle).setMessage(messageId).setPositiveButton(R.string.Yes, yesListener).setNegativeButton(R.string.No, noListener).show();
	}

	/**
	 * The title is a string resource id, while the message is literal text, so this helper can
	 * show messages built at run time.
	 */
	public static void showMessageDialog(Context context, int title, String message, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(context, R.style.MyAlertDialogStyle).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(R.string.OK, okListener).show();
	}

	/**
	 * The OK listener is empty, but the click still dismisses the dialog. Back cannot close it
	 * because the dialog is not cancelable.
	 */
	public static void showViewDialog(Context context, View view) {
		new AlertDialog.Builder(context, R.style.MyAlertDialogStyle).setView(view).setCancelable(false).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}
}
