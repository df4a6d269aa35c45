/*
 * Edits the partner filter kept in the stored profile: country, sex, year of birth, native
 * language and target language, where "*" means any value. loadSettings copies the stored Profile
 * into five working strings. Each picker dialog changes one working string and then calls the
 * matching update method, and every update method first re-evaluates the OK button by comparing
 * all five working strings with the stored profile. Only the OK click calls saveSettings, which
 * writes the working strings back before the activity finishes with RESULT_OK.
 */
package com.midador.languagematcher;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.midador.adapters.RadioAdapter;
import com.midador.adapters.RadioLabelFormatter;
import com.midador.core.AppUtils;
import com.midador.core.Profile;
import com.midador.locale.CountryUtils;
import com.midador.locale.LanguageUtils;

public class BTFilterActivity extends BaseActivity {
	/**
	 * Working copies of the filter being edited. Each holds a code or "*" and is compared with
	 * settings to decide whether OK is enabled.
	 */
	String country, sex, yearOfBirth, nativeLanguage, targetLanguage;
	int currentYear;
	/**
	 * Profile as last loaded or saved. It is the baseline for change detection and the object
	 * saveSettings writes into.
	 */
	private Profile settings;
	
	/**
	 * Shows a single-choice language list for the native (kind 0) or target (kind 1) language, with an
	 * extra "all" row that stores "*".
	 */
	private void showLanguageDialog(final int kind) {
		View dlgview = inflateLayout(R.layout.dlg_list, R.id.dlg_list);
		((TextView) dlgview.findViewById(R.id.tv_title)).setText((kind == 0) ? R.string.native_language : R.string.target_language);
		ListView list = (ListView) dlgview.findViewById(R.id.lv_list);
		LinearLayout allopt = (LinearLayout) dlgview.findViewById(R.id.layout_all_option);
		allopt.setVisibility(View.VISIBLE);
		// This picks which working field the "all" row reflects and which value the list marks as
		// selected.
		String lang = (kind == 0 ? nativeLanguage : targetLanguage);
		ImageView onoff = (ImageView) dlgview.findViewById(R.id.iv_onoff);
		// The "all" row shows as on only when the current value is "*"; the list's own marker
		// comes from idx below.
		if (lang.equals("*"))
			onoff.setImageResource(R.drawable.ic_radio_on);
		
		allopt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Choose "all"
				if (kind == 0) {
					nativeLanguage = "*";
					// Both the field and the label must be set here, since updateLanguage only
					// refreshes the text view and the OK button and does not store the value.
					updateLanguage(0, "*");
				} else {
					targetLanguage = "*";
					updateLanguage(1, "*");
				}
				dialog.dismiss();
			}});
		
		// Position of the current language in the same code list that backs the adapter, so the
		// marked row and the scroll target line up.
		int idx = LanguageUtils.indexOfLanguage(getApplicationContext(), lang, false);
		String[] array = LanguageUtils.getLanguageCodes(getApplicationContext(), false);
		RadioAdapter adapter = new RadioAdapter(null, array, idx, new RadioLabelFormatter() {
			@Override
			public String formatLabel(String label, int position) {
				// Rows hold language codes; only the displayed text is turned into a language
				// name.
				return LanguageUtils.getLanguageName(getApplicationContext(), label);
			}});
		list.setAdapter(adapter);
		
		// A negative index means no row matches, so the list stays at the top.
		if (idx > -1) {
			list.setSelection(idx);
		}
		
		// The listener gets the dialog's starting index, the kind and the adapter, so it can tell
		// which language row was picked.
		list.setOnItemClickListener(new FilterItemClickListener(this, idx, kind, adapter));
		
		dialog.setContentView(dlgview);
		dialog.show();
	}
	
	private void updateCountry(String newcountry) {
		// The OK button is re-evaluated before the label. It reads all the working fields, so
		// callers must assign the field before calling, as the dialogs and loadSettings do.
		updateOkButton();
		
		TextView tv = (TextView) findViewById(R.id.tv_country);
		if (newcountry.equals("*"))
			tv.setText(R.string.all);
		else {
			String name = CountryUtils.getCountryName(getApplicationContext(), newcountry);
			tv.setText(name);
		}
	}
	
	/**
	 * Refreshes the sex icon, background and label: "*" shows the all icon, "0" shows female, and
	 * any other value shows male.
	 */
	final void updateSex(String newsex) {
		updateOkButton();
		
		ImageView iv = (ImageView) findViewById(R.id.iv_sex);
		TextView tv = (TextView) findViewById(R.id.tv_sex);
		
		if (newsex.equals("*")) {
			iv.setImageResource(R.drawable.ic_person_all);
			iv.setBackgroundColor(0xFF9400D3);
			tv.setText(R.string.all);
		} else {
			iv.setImageResource(R.drawable.ic_person);
			if (newsex.equals("0")) {
				iv.setBackgroundColor(0xFFFFC0CB);
				tv.setText(R.string.female);
			} else {
				iv.setBackgroundColor(0xFF87CEEB);
				tv.setText(R.string.male);
			}
		}
	}
	
	final void updateLanguage(int kind, String lang) {
		updateOkButton();
		
		TextView tv = (TextView) findViewById((kind == 0) ? R.id.tv_nl : R.id.tv_tl);
		if (lang.equals("*"))
			tv.setText(R.string.all);
		else
			tv.setText(LanguageUtils.getLanguageName(getApplicationContext(), lang));
	}
	
	/**
	 * Shows an age, not a year: a year of birth 30 below currentYear is displayed as 30.
	 * Integer.valueOf throws NumberFormatException for any non-numeric value other than "*".
	 */
	final void updateAge(String year) {
		updateOkButton();
		
		TextView tv = (TextView) findViewById(R.id.tv_age);
		if (year.equals("*"))
			tv.setText(R.string.all);
		else {
			int age = currentYear - Integer.valueOf(year);
			tv.setText(String.valueOf(age));
		}
	}
	
	private void loadSettings() {
		currentYear = AppUtils.currentYear();
		
		// store comes from the base class. A missing profile falls back to a new Profile, so
		// settings is non-null from here on.
		settings = store.getProfile();
		if (settings == null) {
			settings = new Profile();
		}
		// All five fields must be assigned before the first update call, because updateOkButton
		// reads each of them.
		country = settings.country;
		sex = settings.sex;
		yearOfBirth = settings.yearOfBirth;
		nativeLanguage = settings.nativeLanguage;
		targetLanguage = settings.targetLanguage;
		
		// At this point the working copy equals settings, so refreshing every row leaves the OK
		// button disabled.
		updateCountry(country);
		updateSex(sex);
		updateAge(yearOfBirth);
		updateLanguage(0, nativeLanguage);
		updateLanguage(1, targetLanguage);
	}
	
	private void updateOkButton() {
		// OK is enabled as soon as any of the five working fields differs from the stored profile.
		// Reverting every change disables it again.
		boolean enabled = !(country.equals(settings.country)
				&& sex.equals(settings.sex)
				&& yearOfBirth.equals(settings.yearOfBirth)
				&& nativeLanguage.equals(settings.nativeLanguage)
				&& targetLanguage.equals(settings.targetLanguage));
		
		ImageView iv = (ImageView) findViewById(R.id.iv_ok);
		iv.setEnabled(enabled);
		iv.setImageResource(enabled ? R.drawable.ic_ok : R.drawable.ic_ok_disable);
	}
	
	private void saveSettings() {
		// Mutates the loaded Profile in place and hands it to the store, so later comparisons use
		// the saved values as the baseline.
		settings.country = country;
		settings.sex = sex;
		settings.yearOfBirth = yearOfBirth;
		settings.nativeLanguage = nativeLanguage;
		settings.targetLanguage = targetLanguage;
		
		store.saveProfile(settings);
	}
	
	private void showCountryDialog() {
		// Uses the same layout as the language dialog, with country codes as rows and an "all" row
		// that stores "*".
		View dlgview = inflateLayout(R.layout.dlg_list, R.id.dlg_list);
		TextView tv = (TextView) dlgview.findViewById(R.id.tv_title);
		tv.setText(R.string.country);
		ListView list = (ListView) dlgview.findViewById(R.id.lv_list);
		LinearLayout allopt = (LinearLayout) dlgview.findViewById(R.id.layout_all_option);
		allopt.setVisibility(View.VISIBLE);
		ImageView onoff = (ImageView) dlgview.findViewById(R.id.iv_onoff);
		if (country.equals("*"))
			onoff.setImageResource(R.drawable.ic_radio_on);
		
		allopt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Choose "all" option
				country = "*";
				updateCountry("*");
				dialog.dismiss();
			}});
		
		int idx = CountryUtils.indexOfCountry(getApplicationContext(), country, false);
		String[] array = CountryUtils.getCountryCodes(getApplicationContext(), false);
		RadioAdapter adapter = new RadioAdapter(null, array, idx, new RadioLabelFormatter() {
			@Override
			public String formatLabel(String label, int position) {
				return CountryUtils.getCountryName(getApplicationContext(), label);
			}});
		list.setAdapter(adapter);
		
		if (idx > -1) {
			list.setSelection(idx);
		}
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(
					AdapterView<?> parent,
					View view, int position, long id) {
				// Tapping the row that is already selected does nothing and keeps the dialog open.
				if (idx == position) {
					// current: noclick
				} else {
					// The re-fetched code list must be in the same order as the adapter's array,
					// so that position maps to the tapped code.
					String array[] = CountryUtils.getCountryCodes(getApplicationContext(), false);
					String newcountry = array[position];
					country = newcountry;
					updateCountry(newcountry);
					dialog.dismiss();
				}
			}});
		
		dialog.setContentView(dlgview);
		dialog.show();
	}
	
	private void showSexDialog() {
		View dlgview = inflateLayout(R.layout.dlg_list, R.id.dlg_list);
		TextView tv = (TextView) dlgview.findViewById(R.id.tv_title);
		tv.setText(R.string.sex);
		ListView list = (ListView) dlgview.findViewById(R.id.lv_list);
		// Rows are all, female and male, so "*" maps to row 0 and a sex code n maps to row n + 1;
		// for example, "1" gives row 2.
		int idx = sex.equals("*") ? 0 : Integer.valueOf(sex) + 1;
		String[] array = new String[] { getString(R.string.all), getString(R.string.female), getString(R.string.male) };
		// This dialog has no separate "all" row: the first list row plays that role, and labels
		// are shown as given.
		RadioAdapter adapter = new RadioAdapter(null, array, idx, null);
		list.setAdapter(adapter);
		
		if (idx > -1) {
			list.setSelection(idx);
		}
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(
					AdapterView<?> parent,
					View view, int position, long id) {
				if (idx == position) {
					// current: noclick
				} else {
					// Inverse of the idx mapping: row 0 stores "*" and row 2 stores "1".
					if (position == 0) {
						sex = "*";
						updateSex("*");
					} else {
						sex = String.valueOf(position - 1);
						updateSex(String.valueOf(position - 1));
					}
					dialog.dismiss();
				}
			}});
		
		dialog.setContentView(dlgview);
		dialog.show();
	}
	
	private void showAgeDialog() {
		View dlgview = inflateLayout(R.layout.dlg_list, R.id.dlg_list);
		TextView tv = (TextView) dlgview.findViewById(R.id.tv_title);
		tv.setText(R.string.age);
		ListView list = (ListView) dlgview.findViewById(R.id.lv_list);
		LinearLayout allopt = (LinearLayout) dlgview.findViewById(R.id.layout_all_option);
		allopt.setVisibility(View.VISIBLE);
		ImageView onoff = (ImageView) dlgview.findViewById(R.id.iv_onoff);
		if (yearOfBirth.equals("*"))
			onoff.setImageResource(R.drawable.ic_radio_on);
		
		allopt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Choose "all"
				yearOfBirth = "*";
				updateAge("*");
				dialog.dismiss();
			}});
		
		// idx first holds the age in years and is then turned into a row index.
		int idx = yearOfBirth.equals("*") ? -1 : currentYear - Integer.valueOf(yearOfBirth);
		// Rows start at age 14, so age 30 becomes row 16. A "*" value (-1) or any age under 14
		// gives no selected row.
		idx = (idx < 14) ? -1 : idx - 14;
		// The 87 rows cover ages 14 through 100.
		String[] array = new String[87];
		for (int i=0; i<array.length; i++) {
			array[i] = String.valueOf(14 + i);
		}
		RadioAdapter adapter = new RadioAdapter(null, array, idx, null);
		list.setAdapter(adapter);
		
		if (idx > -1) {
			list.setSelection(idx);
		}
		
		// A final copy is needed because idx was reassigned, so it cannot be captured by the inner
		// class.
		final int selected = idx;
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(
					AdapterView<?> parent,
					View view, int position, long id) {
				if (selected == position) {
					// current: noclick
				} else {
					// Turns the row back into a year of birth: row 16 is age 30, stored as
					// currentYear - 30.
					position = currentYear - (position + 14);
					yearOfBirth = String.valueOf(position);
					updateAge(String.valueOf(position));
					dialog.dismiss();
				}
			}});
		
		dialog.setContentView(dlgview);
		dialog.show();
	}
	
	public void onClicks(View v) {
		// Routes clicks by view id. OK saves, sets RESULT_OK and closes the activity, while each
		// row opens its picker dialog.
		switch (v.getId()) {
		case R.id.iv_ok:
			saveSettings();
			setResult(RESULT_OK);
			finish();
			break;
			
		case R.id.layout_country:
			showCountryDialog();
			break;
			
		case R.id.layout_sex:
			showSexDialog();
			break;
			
		case R.id.layout_age:
			showAgeDialog();
			break;
			
		case R.id.layout_nl:
			showLanguageDialog(0);
			break;
			
		case R.id.layout_tl:
			showLanguageDialog(1);
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before loadSettings, because its update methods look up views in
		// it.
		setContentView(R.layout.activity_filter);
		
		loadSettings();
	}
}
