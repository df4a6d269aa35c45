/*
 * Closes the my-info screen's shared dialog on click, in the same way as MyInfoCancelListener.
 */
package com.midador.languagematcher;

import android.view.View;

class MyInfoDismissListener implements View.OnClickListener {
    final BTMyInfoActivity activity;

    MyInfoDismissListener(BTMyInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dialog.dismiss();
    }
}
