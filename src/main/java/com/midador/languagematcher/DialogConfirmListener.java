/*
 * Confirm button of the rating dialog. It reads the selected option from the details field's tag,
 * which the radio listeners set to 1, -1 or -2, and sends that value as the rate type.
 */
package com.midador.languagematcher;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class DialogConfirmListener implements View.OnClickListener{
    final BTRtcActivity activity;
    final EditText input;

    DialogConfirmListener(BTRtcActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(View v) {
        // The tag must already hold an Integer set by one of the radio listeners.
        int rateType = (int)input.getTag();
        String errorDetails = null;
        // -2 is the option that requires free-text details
        if (rateType == -2) {
            errorDetails = input.getText().toString().trim();
            if (errorDetails.length() == 0) {
                Toast.makeText(activity.getApplicationContext(), R.string.input_details, Toast.LENGTH_LONG).show();
                return;
            }
        }
        // The dialog is dismissed only after validation, so an empty details entry leaves it open
        // with a toast.
        activity.dialog.dismiss();
        activity.sendRateRequest(rateType,errorDetails);
    }
}
