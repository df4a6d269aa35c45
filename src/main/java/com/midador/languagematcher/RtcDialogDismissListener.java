/*
 * Click handler that dismisses the call activity's dialog, read from activity.dialog at click
 * time, so it closes whichever dialog is stored there then.
 */
package com.midador.languagematcher;

import android.view.View;

class RtcDialogDismissListener implements View.OnClickListener{
    final BTRtcActivity activity;

    RtcDialogDismissListener(BTRtcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dialog.dismiss();
    }
}
