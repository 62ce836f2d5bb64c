package com.pririria.app.DrivingLogger.api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;

import com.pririria.app.DrivingLogger.R;

/**
 * Dialogs and button looks shared by the screens. A null dialog listener lets the button just
 * close the dialog.
 */
public class MyViews {

	public static void alertOKMessage(Context ctx, String msg, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(ctx)
				.setMessage(msg)
				.setPositiveButton(R.string.ok, listener)
				.show();
	}

	public static void alertYesNoMessage(Context ctx, String msg, DialogInterface.OnClickListener yes,
			DialogInterface.OnClickListener no) {
		new AlertDialog.Builder(ctx)
				.setMessage(msg)
				.setPositiveButton(R.string.yes, yes)
				.setNegativeButton(R.string.no, no)
				.show();
	}

	public static void alertMessage(Context ctx, String msg) {
		alertOKMessage(ctx, msg, null);
	}

	/**
	 * Shows pressedRes while the view is held and normalRes again on release or cancel. The
	 * listener returns false, so the view still gets its click.
	 */
	public static void setViewTouchListener(View view, final int normalRes, final int pressedRes) {
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(pressedRes);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundResource(normalRes);
					break;
				}
				return false;
			}
		});
	}
}
