/*
 * Base activity for the app's screens. On creation and on every resume it asks
 * BritetixServiceUtils whether the app may run, and finishes the screen if not; when the app is
 * allowed, onCreate also starts the BritetixServiceConnector service. It builds a shared options
 * menu with settings and diagnostics entries and reports each resume and pause to ActivityWatcher.
 * Subclasses can hide the up button or the menu through flags.
 */
package com.britetix.assist.screen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.britetix.assist.screen.diagnostics.DiagnosticsActivity;
import com.britetix.assist.screen.diagnostics.DiagnosticsMenu;
import com.britetix.assist.screen.settings.SettingsActivity;
import com.lanvobex.jabraassist.ActivityWatcher;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.service.BritetixServiceConnector;
import com.lanvobex.jabraassist.service.BritetixServiceUtils;
import com.lanvobex.jabraassist.utils.FontSetter;

public abstract class MasterActivity extends ActionBarActivity
{
	/**
	 * @see #suppressHomeButton()
	 * @see #updateHomeButton(boolean)
	 */
	private boolean homeButtonShow = true;
	
	/**
	 * @see #suppressSettingsMenu()
	 */
	private boolean settingsMenuShow = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Even when the app is not allowed and finish is called, super.onCreate still runs below,
		// as Android requires it from every onCreate.
		if(BritetixServiceUtils.checkIfAppAllowed()){
			startService(new Intent(this, BritetixServiceConnector.class));
		} else {
			finish();
		}
		
		super.onCreate(savedInstanceState);
		
		// homeButtonShow is read only here, so a subclass must call suppressHomeButton before
		// super.onCreate for it to take effect.
		updateHomeButton(this.homeButtonShow);
		FontSetter.setRobotoLight(findViewById(android.R.id.content));
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Cleared first because this runs every time the menu is prepared; inflating into a filled
		// menu would add the items again.
		menu.clear();
		if (this.settingsMenuShow)
		{
			getMenuInflater().inflate(R.menu.menu, menu);
			DiagnosticsMenu.filterDiagnosticsMenuFromNonDevBuilds(menu);
		}
		
		// Returning false when the menu is suppressed tells Android not to show the options menu
		// at all.
		return this.settingsMenuShow;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		final boolean returnValue;
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			returnValue = true;
			break;
		
		case R.id.menu_settings:
			SettingsActivity.start(this, 10002);
			returnValue = true;
			break;
		
		case R.id.menu_diagnostics:
			DiagnosticsActivity.start(this);
			returnValue = true;
			break;
		
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		
		return returnValue;
	}
	
	@Override
	protected void onResume()
	{
		// Marked started before super.onResume and ended after super.onPause, so ActivityWatcher
		// gets one start and one end for each foreground span of every subclass.
		ActivityWatcher.setActivityStarted();
		super.onResume();
		
		// Close application if its not allowed
		if(!BritetixServiceUtils.checkIfAppAllowed()){
			finish();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		ActivityWatcher.setActivityEnded();
	}
	
	protected void updateHomeButton(final boolean show)
	{
		// The support action bar is null when the theme provides none, so the call is skipped in
		// that case.
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(show);
		}
	}
	
	/**
	 * Use together with {@link #updateHomeButton(boolean)} when the home button should be
	 * hidden initially.
	 */
	protected void suppressHomeButton()
	{
		this.homeButtonShow = false;
	}
	
	protected void suppressSettingsMenu()
	{
		this.settingsMenuShow = false;
	}
}
