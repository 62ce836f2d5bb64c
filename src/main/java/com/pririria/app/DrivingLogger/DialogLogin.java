package com.pririria.app.DrivingLogger;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;

import com.pririria.app.DrivingLogger.api.MyPreference;
import com.pririria.app.DrivingLogger.api.MyViews;
import com.pririria.app.DrivingLogger.api.request.Request;

/**
 * Login and sign-up dialogs for the account that route uploads use. The server calls run on the UI
 * thread, which the manifest's old target SDK allows.
 */
public class DialogLogin {

	/**
	 * Shows the login dialog unless an account is stored. It returns at once, so the caller sees
	 * the new account only after the user has logged in, when the returned dialog closes.
	 *
	 * @return the dialog shown, or null when an account is stored
	 */
	public static Dialog tryLogin(final Context ctx) {
		if (MyPreference.hasUser(ctx)) {
			return null;
		}
		final Dialog dialog = newDialog(ctx, R.layout.dialog_login);
		final EditText userName = (EditText) dialog.findViewById(R.id.EditText_UserName);
		final EditText passWord = (EditText) dialog.findViewById(R.id.EditText_PassWord);
		dialog.findViewById(R.id.Button_Login).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String user = userName.getText().toString();
				String password = passWord.getText().toString();
				if (Request.getUserLogin(user, password)) {
					MyPreference.saveUser(ctx, user, password);
					dialog.dismiss();
				} else {
					MyViews.alertMessage(ctx, ctx.getString(R.string.account_or_password_incorrect));
				}
			}
		});
		dialog.findViewById(R.id.Button_Sign).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showSignUp(ctx, dialog);
			}
		});
		dialog.findViewById(R.id.Button_Close).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
		return dialog;
	}

	/**
	 * Opens over the login dialog and closes it too once the account is made.
	 */
	private static void showSignUp(final Context ctx, final Dialog loginDialog) {
		final Dialog dialog = newDialog(ctx, R.layout.dialog_sign);
		final EditText userName = (EditText) dialog.findViewById(R.id.EditText_UserName);
		final EditText passWord = (EditText) dialog.findViewById(R.id.EditText_PassWord);
		final EditText checkPassWord = (EditText) dialog.findViewById(R.id.EditText_CheckPassWord);
		dialog.findViewById(R.id.Button_Sign).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String user = userName.getText().toString();
				String password = passWord.getText().toString();
				// The first broken rule is the one reported.
				int error = 0;
				if (!user.matches("[A-Za-z].*")) {
					error = R.string.start_with_letter;
				} else if (user.length() < 6) {
					error = R.string.be_six_char;
				} else if (!password.equals(checkPassWord.getText().toString())) {
					error = R.string.recheck_password;
				} else if (!Request.sendSignUp(user, password)) {
					error = R.string.registration_failed;
				}
				if (error != 0) {
					MyViews.alertMessage(ctx, ctx.getString(error));
					return;
				}
				MyPreference.saveUser(ctx, user, password);
				dialog.dismiss();
				loginDialog.dismiss();
			}
		});
		dialog.findViewById(R.id.Button_Close).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private static Dialog newDialog(Context ctx, int layout) {
		Dialog dialog = new Dialog(ctx, R.style.Theme_CustomDialog);
		// Must come before setContentView, like an activity's window features.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		return dialog;
	}
}
