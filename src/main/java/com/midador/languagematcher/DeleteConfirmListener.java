package com.midador.languagematcher;

/**
 * OK of the delete-history confirm dialog: deletes the checked sessions.
 */
class DeleteConfirmListener implements ConfirmAction {
    final BTCallLogActivity activity;

    DeleteConfirmListener(BTCallLogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        activity.deleteSelected();
    }
}
