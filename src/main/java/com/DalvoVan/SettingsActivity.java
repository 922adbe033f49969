/*
 * Builds the settings screen from a private preferences file: onCreate reads each stored value
 * into its control, then attaches listeners that write changes back. The country spinner maps
 * positions to the country list, and the update time is kept in a Calendar that the time picker
 * edits and stores as milliseconds. Layout clicks reach select_checkbox and change_updates_time,
 * which route through the same listeners and preference keys.
 */
package com.DalvoVan;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.DalvoVan.Controls.CountrySelect;
import com.DalvoVan.Models.Country;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Settings screen. Each control writes its value to the app's preferences as soon as it changes, so
 * there is no separate save step.
 */
public class SettingsActivity extends AppCompatActivity {

	SharedPreferences prefs;
	/**
	 * Indexed by spinner position when a country is picked, so it must list countries in the same
	 * order as the CountrySelect control.
	 */
	ArrayList<Country> countryList;
	
	/**
	 * Only hour and minute are changed by the picker; the rest of the instant stays as loaded or
	 * as the current time.
	 */
	Calendar updates_time;
	TextView updates_time_view;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_settings );

		getSupportActionBar().setDisplayHomeAsUpEnabled( false );

		// The file name must match the one other readers of these settings open.
		prefs = getSharedPreferences( "DalvoVan_Preferences", MODE_PRIVATE );
		countryList = Country.populateCountryList( this );
		
		CheckBox google_safe_search = ( CheckBox )findViewById( R.id.settings_safe_mode );
		CheckBox keep_screen_on = ( CheckBox )findViewById( R.id.settings_keep_screen_on );
		CheckBox include_subdomains = ( CheckBox )findViewById( R.id.settings_include_subdomains );
		CheckBox wifi_only = ( CheckBox )findViewById( R.id.settings_wifi_only );
		CheckBox automatic_updates = ( CheckBox )findViewById( R.id.settings_automatic_updates );
		CheckBox show_notifications = ( CheckBox )findViewById( R.id.settings_notification );
		
		CountrySelect default_country = ( CountrySelect )findViewById( R.id.settings_default_country );
		
		updates_time_view = ( TextView )findViewById( R.id.settings_updates_time );
		
		LinearLayout pro_features_settings = ( LinearLayout )findViewById( R.id.settings_pro_features );
		
		// Each flag is read under the key and with the default that the app's readers use.
		google_safe_search.setChecked( prefs.getBoolean( getString( R.string.pref_safe_mode ), false ) );
		
		keep_screen_on.setChecked( prefs.getBoolean( getString( R.string.pref_screen_on ), false ) );

		include_subdomains.setChecked( prefs.getBoolean( getString( R.string.pref_include_subdomains ), true ) );

		wifi_only.setChecked( prefs.getBoolean( getString( R.string.pref_wifi_only ), false ) );
		
		// Stored as the string "1" or "0"; only "0" means off, so a missing value counts as on.
		automatic_updates.setChecked( !prefs.getString( getString( R.string.pref_automatic_updates ), "1" ).equals( "0" ) );
		
		show_notifications.setChecked( prefs.getBoolean( getString( R.string.pref_notifications ), true ) );

		// The pro section stays hidden unless PRO is unlocked.
		if ( prefs.getBoolean( getString( R.string.pref_pro ), false ) ) {
			pro_features_settings.setVisibility( View.VISIBLE );
		}
		
		// Listeners are attached only after every box has been set from preferences, so restoring
		// the saved state writes nothing back.
		google_safe_search.setOnCheckedChangeListener( new CheckBox.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				prefs.edit().putBoolean( getString( R.string.pref_safe_mode ), isChecked ).apply();
			}
		});
		
		keep_screen_on.setOnCheckedChangeListener( new CheckBox.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				prefs.edit().putBoolean( getString( R.string.pref_screen_on ), isChecked ).apply();
			}
		});
		
		include_subdomains.setOnCheckedChangeListener( new CheckBox.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				prefs.edit().putBoolean( getString( R.string.pref_include_subdomains ), isChecked ).apply();
			}
		});
		
		wifi_only.setOnCheckedChangeListener( new CheckBox.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				prefs.edit().putBoolean( getString( R.string.pref_wifi_only ), isChecked ).apply();
			}
		});
		
		automatic_updates.setOnCheckedChangeListener( new CheckBox.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				prefs.edit().putString( getString( R.string.pref_automatic_updates ), isChecked ? "1" : "0" ).apply();
			}
		});
		
		show_notifications.setOnCheckedChangeListener( new CheckBox.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				prefs.edit().putBoolean( getString( R.string.pref_notifications ), isChecked ).apply();
			}
		});
		
		// With no stored country the empty code is passed, and the control decides what to select.
		default_country.selectCountry( prefs.getString( "country", "" ) );
		
		default_country.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {
				// Stores the country code, not the position, so reordering the list does not
				// change saved choices.
				prefs.edit().putString( "country", countryList.get( position ).code ).apply();
			}
			
			@Override
			public void onNothingSelected( AdapterView<?> parent ) {
				// no need to do anything
			}
		});
		
		updates_time = Calendar.getInstance();
		
		if ( prefs.contains( getString( R.string.pref_automatic_updates_time ) ) ) {
			// A stored time restores the full saved instant; the 0 default is never used because
			// the key is checked first.
			updates_time.setTimeInMillis( prefs.getLong( getString( R.string.pref_automatic_updates_time ), 0 ) );
		} else {
			// With nothing stored, today at 00:00 is shown, which "hh:mm a" displays as "12:00
			// AM"; seconds keep their current value.
			updates_time.set( Calendar.HOUR_OF_DAY, 0 );
			updates_time.set( Calendar.MINUTE, 0 );
		}
		
		updates_time_view.setText( DateFormat.format( "hh:mm a", updates_time ) );
		
		// The caller gets RESULT_OK whether or not any setting changed.
		setResult( Activity.RESULT_OK );
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {

		getMenuInflater().inflate( R.menu.settings, menu );

		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		
		// Returns true for every item, so no item falls through to default handling; only Done
		// acts.
		switch ( item.getItemId() ) {
			case R.id.menu_done:
				finish();
				break;
		}
		
		return true;
	}
	
	/**
	 * Flips the CheckBox tagged "checkbox" inside the given view; the change fires that box's
	 * listener, so the preference is written too.
	 */
	public void select_checkbox( View target ) {
		( ( CheckBox )target.findViewWithTag( "checkbox" ) ).setChecked( !( ( CheckBox )target.findViewWithTag( "checkbox" ) ).isChecked() );
	}

	public void change_updates_time( View target ) {

		// The false argument gives a 12-hour picker, matching the "hh:mm a" display, seeded with
		// the current hour and minute.
		TimePickerDialog timePicker = new TimePickerDialog( this, new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet( TimePicker view, int hourOfDay, int minute ) {
				updates_time.set( Calendar.HOUR_OF_DAY, hourOfDay );
				updates_time.set( Calendar.MINUTE, minute );
				updates_time_view.setText( DateFormat.format( "hh:mm a", updates_time ) );
				
				// Saves the whole instant; for 7:30 PM the view reads "07:30 PM" and the
				// milliseconds also carry the Calendar's date.
				prefs.edit().putLong( getString( R.string.pref_automatic_updates_time ), updates_time.getTimeInMillis() ).apply();
			}
			
		}, updates_time.get( Calendar.HOUR_OF_DAY ), updates_time.get( Calendar.MINUTE ), false );
		timePicker.show();
	}
	
}
