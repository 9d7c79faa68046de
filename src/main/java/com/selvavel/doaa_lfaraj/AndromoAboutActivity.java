package com.selvavel.doaa_lfaraj;

import android.content.Context;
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
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Only a layout that contains a toolbar replaces the theme's action bar.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		// Null when the theme gives no action bar, in which case all title setup is skipped.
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
		
		// Every lookup is null-checked so a layout without that row still opens.
		TextView ta = (TextView) findViewById(R.id.app_version);
		if (ta != null) {
			// The version string goes through Html.fromHtml, so the resource may carry markup.
			ta.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppInfo.getVersionName((Context) this))));
		}
		ta = (TextView) findViewById(R.id.app_developer);
		if (ta != null) {
			// The bold tags take effect only because the text is passed through Html.fromHtml.
			String developerName = "<b>" + "Example Studio" + "</b>";
			ta.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, developerName)));
			ta.setVisibility(View.VISIBLE);
		}
		ta = (TextView) findViewById(R.id.build_version);
		if (ta != null) {
			String bv = "5.0.8" 
					+ "/" 
					+ "428";
			ta.setText(getString(R.string.about_dialog_build_version, bv));
		}
		ta = (TextView) findViewById(R.id.copyright);
		if (ta != null) {
			ta.setText(getString(R.string.about_dialog_copyright, "2017"));
		}

		View ah = findViewById(R.id.analytics_notice);
		if (ah != null) {
			ah.setVisibility(View.GONE);
		}
		
		// Only the separator stays visible; the notice, logo, banner and custom text rows are
		// hidden.
		ah = findViewById(R.id.about_separator);
		if (ah != null) {
			ah.setVisibility(View.VISIBLE);
		}
		ah = findViewById(R.id.about_andromo);
		if (ah != null) {
			ah.setVisibility(View.GONE);
		}
		ah = findViewById(R.id.andromo_logo);
		if (ah != null) {
			ah.setVisibility(View.GONE);
		}
		ah = findViewById(R.id.andromo_banner);
		if (ah != null) {
			ah.setVisibility(View.GONE);
		}
		ta = (TextView) findViewById(R.id.custom_text);
		if (ta != null) {
			ta.setVisibility(View.GONE);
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
		// Home closes the screen, but the event is still passed on to the superclass.
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		
    	return super.onOptionsItemSelected(item);
	}
}
