/*
 * Hosts three tabs that show and edit the reference trace's information, each tab a fragment class
 * added to a FragmentTabHost under a string tag. The OK button calls save(), which finds each
 * tab's fragment by that same tag and asks it to write its fields back, then closes the activity;
 * Cancel closes without writing. The tags passed to newTabSpec and to findFragmentByTag must stay
 * identical, or save() silently skips that tab.
 */
package ru.dallanor.gamma.otdr;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTabHost;

public class TraceInformationActivity extends FragmentActivity {
	private FragmentTabHost tabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trace_information_main);

        tabHost = findViewById(android.R.id.tabhost);
        // setup must run before any addTab; the tab fragments are placed in the realtabcontent
        // container.
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("traceInformationDescription");
        tabSpec.setIndicator(getString(R.string.traceInformationDescription), getResources().getDrawable(R.drawable.traceinfo));
        tabHost.addTab(tabSpec, TraceInformationDescriptionActivity.class, null);

        tabSpec = tabHost.newTabSpec("traceInformationInstrument");
        tabSpec.setIndicator(getString(R.string.traceInformationInstrument), getResources().getDrawable(R.drawable.traceinstrumentinfo));
        tabHost.addTab(tabSpec, TraceInformationInstrumentActivity.class, null);

        tabSpec = tabHost.newTabSpec("traceInformationParameters");
        tabSpec.setIndicator(getString(R.string.traceInformationParameters), getResources().getDrawable(R.drawable.traceparametersinfo));
        tabHost.addTab(tabSpec, TraceInformationParametersActivity.class, null);
        
        ((Button)findViewById(R.id.buttonCancelTraceInfo)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cancel path only finishes, so edits made in any tab are dropped.
				finish();
			}
		});
        ((Button)findViewById(R.id.buttonOkTraceInfo)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
				finish();
			}
		});
	}
	/**
	 * A tab that was never opened may have no fragment, so findFragmentByTag can return null and
	 * that tab is skipped, leaving its part of the file as loaded.
	 */
	private void save() {
        TraceInformationDescriptionActivity tabFragmentDescription =
                (TraceInformationDescriptionActivity)getSupportFragmentManager().findFragmentByTag("traceInformationDescription");
        TraceInformationInstrumentActivity tabFragmentInstrument
                = (TraceInformationInstrumentActivity)getSupportFragmentManager().findFragmentByTag("traceInformationInstrument");
        TraceInformationParametersActivity tabFragmentParameters
                = (TraceInformationParametersActivity)getSupportFragmentManager().findFragmentByTag("traceInformationParameters");
        if(null != tabFragmentDescription) tabFragmentDescription.save();
        if(null != tabFragmentInstrument) tabFragmentInstrument.save();
        if(null != tabFragmentParameters) tabFragmentParameters.save();
	}
}
