/*
 * Shows an about screen. The layout's toolbar becomes the action bar, with an up arrow and a title
 * built from the app name. Each text row is filled from formatted string resources, and the
 * branding, analytics and custom-text rows are hidden. Every view lookup is null-checked, so a
 * layout that lacks any of these ids still opens. Pressing the up arrow finishes the activity.
 */
package com.selvavel.doaa_lfaraj;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

	protected Toolbar toolbar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);
		
		// Installing the toolbar first makes the following getSupportActionBar call return an
		// action bar backed by it.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		ActionBar ab = getSupportActionBar();
    	if (ab != null) {
    		ab.show();
    		ab.setDisplayShowHomeEnabled(false);
    		ab.setDisplayShowTitleEnabled(true);
    		ab.setDisplayHomeAsUpEnabled(true);
    		ab.setHomeButtonEnabled(true);
    		ab.setTitle(getString(R.string.about_dialog_title, 
    				getString(R.string.app_name)));
    	}
		
		TextView text = (TextView) findViewById(R.id.app_version);
		if (text != null) {
			// The formatted string goes through Html.fromHtml, so markup in the resource or in the
			// inserted value is rendered rather than shown as text.
			text.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppInfo.getVersionName(this))));
		}
		text = (TextView) findViewById(R.id.app_developer);
		if (text != null) {
			// The name is wrapped in bold tags so that fromHtml renders it bold within the
			// sentence.
			String developerName = "<b>" + "Example Studio" + "</b>";
			text.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, developerName)));
			text.setVisibility(View.VISIBLE);
		}
		text = (TextView) findViewById(R.id.build_version);
		if (text != null) {
			String buildVersion = "5.0.8" 
					+ "/" 
					+ "428";
			text.setText(getString(R.string.about_dialog_build_version, buildVersion));
		}
		text = (TextView) findViewById(R.id.copyright);
		if (text != null) {
			text.setText(getString(R.string.about_dialog_copyright, "2017"));
		}

		View row = findViewById(R.id.analytics_notice);
		if (row != null) {
			row.setVisibility(View.GONE);
		}
		
		// Only the separator is forced visible; the rows around it are hidden.
		row = findViewById(R.id.about_separator);
		if (row != null) {
			row.setVisibility(View.VISIBLE);
		}
		row = findViewById(R.id.about_andromo);
		if (row != null) {
			row.setVisibility(View.GONE);
		}
		row = findViewById(R.id.andromo_logo);
		if (row != null) {
			row.setVisibility(View.GONE);
		}
		row = findViewById(R.id.andromo_banner);
		if (row != null) {
			row.setVisibility(View.GONE);
		}
		text = (TextView) findViewById(R.id.custom_text);
		if (text != null) {
			text.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Finishing returns to the previous screen, and the item is still passed on to the
			// superclass handler below.
			finish();
			break;
		default:
			break;
		}
		
    	return super.onOptionsItemSelected(item);
	}
}
