package com.midador.languagematcher;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * Marks option two as selected and hides the details box. The tag value -1 is the mode that
 * DialogConfirmListener passes to sendRateRequest.
 */
class SecondRadioClickListener implements View.OnClickListener{
    final BTRtcActivity activity;
    final ImageView radioOne;
    final ImageView radioTwo;
    final ImageView radioThree;
    final EditText detailsInput;

    SecondRadioClickListener(BTRtcActivity activity, ImageView radioOne, ImageView radioTwo, ImageView radioThree, EditText detailsInput) {
        this.activity = activity;
        this.radioOne = radioOne;
        this.radioTwo = radioTwo;
        this.radioThree = radioThree;
        this.detailsInput = detailsInput;
    }

    @Override
    public void onClick(View v) {
        radioOne.setImageResource(R.drawable.ic_radio_off);
        radioTwo.setImageResource(R.drawable.ic_radio_on);
        radioThree.setImageResource(R.drawable.ic_radio_off);
        detailsInput.setVisibility(View.GONE);
        detailsInput.setTag(-1);
    }
}
