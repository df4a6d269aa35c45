package com.midador.languagematcher;

import com.midador.adapters.AlertListener;

class IncomingSessionListener implements AlertListener 
{
    final BTIncoming incoming;

    IncomingSessionListener(BTIncoming incoming) {
        this.incoming = incoming;
    }

    @Override
    public void onAnswer(long rowId, String personId, String name, int rateType) {
        // Only the first matching answer with rateType 1 renames. Resetting to -1 stops a repeat
        // callback from renaming again.
        if (incoming.selectedRowId > -1L && incoming.selectedRowId == rowId && rateType == 1) {
            incoming.selectedRowId = -1L;
            incoming.dbHelper.updateRateNameByRui(personId, name);
        }
    }
}
