/*
 * Shows the about screen with the app version and turns taps on its rows into outgoing intents: a
 * web page opened through ACTION_VIEW, a prefilled mail draft, or a plain-text share. onCreate
 * sets the layout and fills the version label, and onClicks picks the action from the tapped
 * view's id.
 */
package com.midador.languagematcher;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.midador.core.AppUtils;

public class BTAbout extends BaseActivity {

	private void openUrl(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}
	
	private void showVersion() {
		TextView tvVersion = (TextView)findViewById(R.id.tv_ver);
		// The version name gets a "v" prefix, so a version name of 1.2 shows as "v1.2".
		tvVersion.setText("v" + AppUtils.getVersionName(getApplicationContext()));
	}
	
	private void sendEmail() {
		Uri uri = Uri.parse("mailto:support@app-mail.example");
		// SENDTO with a mailto URI asks for a mail app; the subject is the bracketed app tag plus
		// a trailing space, ready for the user to type after it.
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		it.putExtra(Intent.EXTRA_SUBJECT, "[Language Matcher] ");
		startActivity(it);
	}
	
	private void shareApp() {
		Intent it = new Intent(Intent.ACTION_SEND);
        it.setType ("text/plain");
        it.putExtra (Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        // The share text is the ad text followed by the store link, each preceded by a space.
        it.putExtra (Intent.EXTRA_TEXT, " " + getString(R.string.default_ad_text) + " " + getString(R.string.googleplay_url));
        startActivity(it);
	}
	
	/**
	 * Ids not listed here fall through and do nothing.
	 */
	public void onClicks(View view) {
		switch(view.getId()) {
		case R.id.layout_notice:
			openUrl(getString(R.string.notice_url));
			break;
			
		case R.id.layout_email:
			sendEmail();
			break;
			
		case R.id.layout_share:
			shareApp();
			break;
			
		case R.id.layout_rate:
			openUrl(getString(R.string.googleplay_market_url));
			break;
			
		case R.id.layout_terms:
			openUrl(getString(R.string.terms_url));
			break;
			
		case R.id.layout_privacy:
			openUrl(getString(R.string.privacy_url));
			break;
			
			
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		showVersion();
	}

}
