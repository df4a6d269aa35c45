/*
 * Lists call history from the database through CallLogAdapter and shows a "no history" label when
 * the list is empty. Deleting asks for confirmation, then removes the sessions of each selected
 * person and sends the same reset-adapter broadcast that initReceiver listens for. onDestroy
 * closes the adapter.
 */
package com.midador.languagematcher;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.midador.adapters.CallLogAdapter;
import com.midador.core.MidadorDbHelper;

public class BTCallLogActivity extends BaseActivity {
    
	CallLogAdapter adapter;		
	
	private void initReceiver() {
		authReceiver = new ResetAdapterReceiver(this);
		
		IntentFilter filter = new IntentFilter("com.midador.languagematcher.intent.action.BRESETMAINADAPTER");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		
		registerAuthReceiver(filter);		
	}
	
	private void initList() {		
		dbHelper = MidadorDbHelper.getInstance(getApplicationContext());
		
		adapter = new CallLogAdapter(dbHelper, new CallLogAdapterListener(this));
					
		ListView lv = (ListView)findViewById(R.id.lv_history);
		lv.setAdapter(adapter);
		
		lv.setOnItemClickListener(new CallLogItemClickListener(this));
		
		updateEmptyView(adapter.getCount());						
	}
	
	/**
	 * Reloads the adapter and redraws it, updates the empty label from the new count and hides the
	 * delete icon.
	 */
	final void clearHistory() {		
		adapter.refresh();
		adapter.notifyDataSetChanged();
		
		updateEmptyView(adapter.getCount());
		
		((ImageView)findViewById(R.id.iv_delete)).setVisibility(View.GONE);
	}
	
	final void deleteSelected() {
		byte[] checked = adapter.getSelections();

		for (int i = 0; i < checked.length; i++) {
			// A selection byte of 1 marks a row. Sessions are deleted by the person id at that
			// position, all before the reset broadcast goes out.
			if (checked[i] == 1)
				dbHelper.deleteSessionsById(adapter.getPersonIdAt(i));
		}						
		
		sendResetMainAdapter();
	}
	
	public void updateEmptyView(int cnt) {
		// A count of 0 shows the "no history" label; any positive count hides it.
		TextView tv = (TextView)findViewById(R.id.tv_nohistory);
		if (cnt > 0)
			tv.setVisibility(View.GONE);
		else
			tv.setVisibility(View.VISIBLE);
	}
	
	public void onClicks(View v) {
		switch(v.getId()) {
		case R.id.iv_delete:
			showConfirm(R.string.delete, R.string.confirm_delete_history, new DeleteConfirmListener(this));
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_callog);
				
		initList();
		
		initReceiver();
	}
		
	@Override
	protected void onDestroy() {
		// The adapter is closed before super.onDestroy and set to null, so it is not used after
		// closing.
		if (adapter != null) {
			adapter.close();
			adapter = null;
		}
		
		super.onDestroy();
	}

}
