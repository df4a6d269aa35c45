/*
 * Click handler that dismisses the auth activity's dialog, read from activity.dialog at click
 * time, so it closes whichever dialog is stored there then.
 */
package com.midador.languagematcher;

import android.view.View;

class AuthDialogDismissListener implements View.OnClickListener{
    final BTAuthActivity activity;

    AuthDialogDismissListener(BTAuthActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dialog.dismiss();
    }
}
