package com.midador.languagematcher;

/**
 * Confirming sends a rate request of type 0 with no details.
 */
class ResultCallbackAdapter implements ConfirmAction{
    final BTRtcActivity activity;

    ResultCallbackAdapter(BTRtcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        activity.sendRateRequest(0,null);
    }
}
