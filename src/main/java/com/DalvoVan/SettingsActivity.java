package com.DalvoVan;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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
import com.DalvoVan.Helpers.DalvoVanDatabase;
import com.DalvoVan.Models.Country;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Settings screen. Each control writes its value to the database as soon as it changes, so there
 * is no separate save step.
 */
public class SettingsActivity extends AppCompatActivity {

	DalvoVanDatabase db;
	ArrayList<Country> countryList;
	
	Calendar updates_time;
	TextView updates_time_view;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_settings );

		getSupportActionBar().setDisplayHomeAsUpEnabled( false );

		db = new DalvoVanDatabase( getApplicationContext() );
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
		
		// Flags are stored as "on" or "off", and an empty string means the setting was never
		// saved. Safe search and wifi-only default to off. The other flags below treat empty as
		// on.
		google_safe_search.setChecked( db.SettingLoad( "google_safe_search" ).equals( "on" ) );
		
		String loaded_keep_screen_on = db.SettingLoad( "keep_screen_on" );
		keep_screen_on.setChecked( loaded_keep_screen_on.equals( "on" ) || loaded_keep_screen_on.equals( "" ) );

		String loaded_include_subdomains = db.SettingLoad( "include_subdomains" );
		include_subdomains.setChecked( loaded_include_subdomains.equals( "on" ) || loaded_include_subdomains.equals( "" ) );

		wifi_only.setChecked( db.SettingLoad( "wifi_only" ).equals( "on" ) );
		
		String loaded_automatic_updates = db.SettingLoad( "automatic_updates" );
		automatic_updates.setChecked( loaded_automatic_updates.equals( "on" ) || loaded_automatic_updates.equals( "" ) );
		
		String loaded_show_notification = db.SettingLoad( "show_notifications" );
		show_notifications.setChecked( loaded_show_notification.equals( "on" ) || loaded_show_notification.equals( "" ) );

		// The pro section stays hidden unless "pro_features" is exactly "true".
		if ( db.SettingLoad( "pro_features" ).equals( "true" ) ) {
			pro_features_settings.setVisibility( View.VISIBLE );
		}
		
		google_safe_search.setOnCheckedChangeListener( new CheckBox.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				db.SettingSave( "google_safe_search", isChecked ? "on" : "off" );
			}
		});
		
		keep_screen_on.setOnCheckedChangeListener( new CheckBox.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				db.SettingSave( "keep_screen_on", isChecked ? "on" : "off" );
			}
		});
		
		include_subdomains.setOnCheckedChangeListener( new CheckBox.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				db.SettingSave( "include_subdomains", isChecked ? "on" : "off" );
			}
		});
		
		wifi_only.setOnCheckedChangeListener( new CheckBox.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				db.SettingSave( "wifi_only", isChecked ? "on" : "off" );
			}
		});
		
		automatic_updates.setOnCheckedChangeListener( new CheckBox.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				db.SettingSave( "automatic_updates", isChecked ? "on" : "off" );
			}
		});
		
		show_notifications.setOnCheckedChangeListener( new CheckBox.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				db.SettingSave( "show_notifications", isChecked ? "on" : "off" );
			}
		});
		
		// The selection is restored before the listener is attached. The listener uses position as
		// an index into countryList, so the control's item order must match that list.
		default_country.selectCountry( db.SettingLoad( "country" ) );
		
		default_country.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {
				db.SettingSave( "country", countryList.get( position ).code );
			}
			
			@Override
			public void onNothingSelected( AdapterView<?> parent ) {
				// no need to do anything
			}
		});
		
		// The update time is stored as epoch milliseconds, and only its hour and minute are shown
		// and edited. When nothing is stored, it defaults to 00:00 today, with seconds taken from
		// the current time.
		updates_time = Calendar.getInstance();
		
		if ( !db.SettingLoad( "updates_time" ).equals( "" ) ) {
			// A stored value that is not numeric makes parseLong throw here.
			updates_time.setTimeInMillis( Long.parseLong( db.SettingLoad( "updates_time" ) ) );
		} else {
			updates_time.set( Calendar.HOUR_OF_DAY, 0 );
			updates_time.set( Calendar.MINUTE, 0 );
		}
		
		// Uses a 12-hour clock with AM/PM, so 00:00 shows as "12:00 AM".
		updates_time_view.setText( DateFormat.format( "hh:mm a", updates_time ) );
		
		// The result is set up front, so every exit, including Back, reports RESULT_OK.
		setResult( Activity.RESULT_OK );
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {

		getMenuInflater().inflate( R.menu.settings, menu );

		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		
		switch ( item.getItemId() ) {
			case R.id.menu_done:
				finish();
				break;
		}
		
		return true;
	}
	
	/**
	 * onClick target for a settings row. It toggles the row's child tagged "checkbox", whose
	 * listener then saves the new value.
	 */
	public void select_checkbox( View target ) {
		( ( CheckBox )target.findViewWithTag( "checkbox" ) ).setChecked( !( ( CheckBox )target.findViewWithTag( "checkbox" ) ).isChecked() );
	}

	/**
	 * Opens a 12-hour time picker seeded with the current update time.
	 */
	public void change_updates_time( View target ) {

		TimePickerDialog timePicker = new TimePickerDialog( this, new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet( TimePicker view, int hourOfDay, int minute ) {
				updates_time.set( Calendar.HOUR_OF_DAY, hourOfDay );
				updates_time.set( Calendar.MINUTE, minute );
				updates_time_view.setText( DateFormat.format( "hh:mm a", updates_time ) );
				
				// The saved millis keep the date part already held by updates_time; only the hour
				// and minute are replaced.
				db.SettingSave( "updates_time", Long.toString( updates_time.getTimeInMillis() ) );
			}
			
		}, updates_time.get( Calendar.HOUR_OF_DAY ), updates_time.get( Calendar.MINUTE ), false );
		timePicker.show();
	}
	
}
