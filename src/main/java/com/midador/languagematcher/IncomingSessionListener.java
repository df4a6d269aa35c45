package com.midador.languagematcher;

import com.midador.adapters.AlertListener;

class IncomingSessionListener implements AlertListener 
{
    final BTIncoming incoming;

    IncomingSessionListener(BTIncoming activity) {
        incoming = activity;
    }

    @Override
    public void onAnswer(long rowId, String phoneUri, String name, int useAs) {
        // Only the first matching answer with useAs 1 renames. Resetting to -1 stops a repeat
        // callback from renaming again.
        if (incoming.selectedRowId > -1L && incoming.selectedRowId == rowId && useAs == 1) {
            incoming.selectedRowId = -1L;
            incoming.dbHelper.updateRateNameByRui(phoneUri, name);
        }
    }
}
