package com.midador.languagematcher;

import android.view.View;

class MyInfoDismissListener implements View.OnClickListener {
    final BTMyInfoActivity activity;

    MyInfoDismissListener(BTMyInfoActivity activity0) {
        activity = activity0;
    }

    @Override
    public void onClick(View v) {
        // Only closes the dialog; nothing is saved.
        activity.dialog.dismiss();
    }
}
