/*
 * Checks the e-mail and password typed into the account-removal dialog. When both pass, it asks
 * the my-info screen to send the removal request.
 */
package com.midador.languagematcher;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class PasswordChangeClickListener implements View.OnClickListener {
    final BTMyInfoActivity activity;
    final EditText email;
    final EditText password;

    PasswordChangeClickListener(BTMyInfoActivity activity, EditText email, EditText password) {
        this.activity = activity;
        this.email = email;
        this.password = password;
    }

    @Override
    public void onClick(View v) {
        String emailInput = email.getText().toString().trim();
        // The e-mail is trimmed before the check, so input made only of spaces is rejected.
        if (emailInput == null || emailInput.length() == 0) {
            Toast.makeText(activity.getApplicationContext(), R.string.input_email, Toast.LENGTH_SHORT).show();
            return;
        }
        String passwordInput = password.getText().toString();
        // The password is not trimmed and must be 6 to 20 characters long; for example, 5
        // characters shows the invalid-password toast.
        if (passwordInput == null || passwordInput.length() < 6 || passwordInput.length() > 20) {
            Toast.makeText(activity.getApplicationContext(), R.string.invalid_password, Toast.LENGTH_SHORT).show();
        } else if (activity.requestRemoveAccount(emailInput, passwordInput)) {
            // The dialog stays open when there is no network to send the request.
            activity.dialog.dismiss();
        }
    }
}
