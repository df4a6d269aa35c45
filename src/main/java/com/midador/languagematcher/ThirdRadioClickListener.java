/*
 * Click handler for option three of the rating dialog. It shows option three as selected and the
 * other two as unselected, shows the details field, and stores -2 in that field's tag as the rate
 * type.
 */
package com.midador.languagematcher;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

class ThirdRadioClickListener implements View.OnClickListener{
    final BTRtcActivity activity;
    final ImageView radioOne;
    final ImageView radioTwo;
    final ImageView radioThree;
    final EditText detailsInput;

    ThirdRadioClickListener(BTRtcActivity activity, ImageView radioOne, ImageView radioTwo, ImageView radioThree, EditText detailsInput) {
        this.activity = activity;
        this.radioOne = radioOne;
        this.radioTwo = radioTwo;
        this.radioThree = radioThree;
        this.detailsInput = detailsInput;
    }

    @Override
    public void onClick(View v) {
        radioOne.setImageResource(R.drawable.ic_radio_off);
        radioTwo.setImageResource(R.drawable.ic_radio_off);
        radioThree.setImageResource(R.drawable.ic_radio_on);
        // The field is shown because tag -2 makes DialogConfirmListener require non-empty trimmed
        // details before it dismisses the dialog and sends the rate request.
        detailsInput.setVisibility(View.VISIBLE);
        detailsInput.setTag(-2);
    }
}
