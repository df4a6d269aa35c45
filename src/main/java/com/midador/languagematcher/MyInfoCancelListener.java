/*
 * Closes the my-info screen's shared dialog when its cancel button is clicked, with no other
 * change.
 */
package com.midador.languagematcher;

import android.view.View;

class MyInfoCancelListener implements View.OnClickListener {
    final BTMyInfoActivity activity;

    MyInfoCancelListener(BTMyInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dialog.dismiss();
    }
}
