/*
 * Shows a searchable list of countries and hands the tapped one back to the caller. onCreate shows
 * a loading view and starts a CallbackTask with this activity as its callback. runWork fills
 * allCountries from Utils.loadCountries, and onResult hides the loading view and binds the full
 * list, so allCountries has to be set before onResult runs. Each change to the search text
 * rebuilds the adapter from allCountries or from a filtered copy. Tapping a row puts that row's
 * Country into the result intent under "country" with RESULT_OK and finishes the activity.
 */
package com.zalbetia.activity.more;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalbetia.activity.BaseActivity;
import com.zalbetia.adapter.CountryAdapter;
import com.zalbetia.database.model.Country;
import com.zalbetia.util.CallbackTask;
import com.zalbetia.util.TaskCallback;
import com.zalbetia.util.Utils;
import com.imchat.R;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

public class ChooseCountryCodeActivity extends BaseActivity implements TaskCallback {

	// UI
	private ListView countryList;
	private TextView noResultView;

	// Data
	private List<Country> allCountries; // Contain all the countries
	/**
	 * Holds the latest filter result; it is rebuilt on each non-empty query and is not touched
	 * when the query is cleared.
	 */
	private List<Country> filteredCountries; // Contain all the filtered
												// countries
	private CountryAdapter adapter;
	private View loadingView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_country_code);
		noResultView = (TextView) findViewById(R.id.tv_no_result);
		initActionBar();

		// Render View
		countryList = (ListView) this.findViewById(R.id.lv_countries);
		countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// The adapter field is replaced on every query change, so the position is read
				// from whichever list, full or filtered, is currently shown.
				Country country = adapter.getCountry(position);
				Intent i = new Intent();
				i.putExtra("country", country);
				setResult(RESULT_OK, i);
				finish();
			}
		});
		// Loading
		loadingView = this.findViewById(R.id.v_loading);
		loadingView.setVisibility(View.VISIBLE);
		loadCountries();
	}

	public void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);

		actionBar.setTitle(R.string.choose_country);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_search, menu);
		SearchView searchView = (SearchView) menu
				.findItem(R.id.action_search).getActionView();
		searchView.setQueryHint(getString(R.string.enter_country_hint));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// An empty query restores the full list and hides the no-result text; otherwise
				// the no-result text shows only when the filter returns nothing. Returning false
				// leaves the default handling to the SearchView.
				if (newText.length() == 0) {
					adapter = new CountryAdapter(ChooseCountryCodeActivity.this,
							allCountries);
					countryList.setAdapter(adapter);
					noResultView.setVisibility(View.GONE);
				} else {
					filteredCountries = filterCountries(allCountries, newText);
					adapter = new CountryAdapter(ChooseCountryCodeActivity.this,
							filteredCountries);
					countryList.setAdapter(adapter);
					if (filteredCountries.size() != 0) {
						noResultView.setVisibility(View.GONE);
					} else {
						noResultView.setVisibility(View.VISIBLE);
					}
				}
				return false;
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow acts like the back key, which finishes without setResult, so the caller
			// gets no country.
			onBackPressed();
			break;
		default:
			break;
		}
		return true;
	}

	private void loadCountries() {
		new CallbackTask(this, this).execute();
	}

	private void fetchCountries() {
		// Set from runWork; showCountries and the search listener read this field afterwards.
		allCountries = Utils.loadCountries(this);
	}

	private void showCountries() {
		loadingView.setVisibility(View.GONE);
		adapter = new CountryAdapter(this, allCountries);
		countryList.setAdapter(adapter);
	}

	private List<Country> filterCountries(List<Country> countries,
			String keyword) {
		// The keyword is trimmed, lower-cased, split by NFD into base letters plus combining
		// marks, and stripped of every non-ASCII character, so "  Việt " becomes "viet" and text
		// without accents can match accented entries.
		keyword = Normalizer.normalize(keyword.trim().toLowerCase(),
				Normalizer.Form.NFD);
		String pattern = "[^\\p{ASCII}]";
		keyword = keyword.replaceAll(pattern, "");
		List<Country> selectedCountries = new ArrayList<Country>();
		for (int i = 0; i < countries.size(); i++) {
			Country c = countries.get(i);
			// Each country's getCode() value goes through the same NFD and non-ASCII stripping and
			// is lower-cased after stripping. A country is kept when that text contains the
			// keyword, or when its dial code contains it: keyword "84" keeps any entry whose dial
			// code contains "84". Input order is kept in the result.
			String name = Normalizer.normalize(c.getCode(), Normalizer.Form.NFD);
			name = name.replaceAll(pattern, "").toLowerCase();
			if (name.contains(keyword) || c.getDialCode().contains(keyword)) {
				selectedCountries.add(c);
			}
		}
		return selectedCountries;
	}

	@Override
	public void onTaskStart() {
	}

	@Override
	public void runWork(Object... params) {
		fetchCountries();
	}

	@Override
	public void onResult(Object[] results) {
		showCountries();
	}
}
