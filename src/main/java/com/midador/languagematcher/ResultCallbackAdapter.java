package com.midador.languagematcher;

/**
 * Confirming sends a call request with mode 0 and no details.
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
