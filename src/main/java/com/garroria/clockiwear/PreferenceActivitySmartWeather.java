/*
 * Shows the weather settings screen and provides static helpers that read and write the default
 * shared preferences for the rest of the program. Each getter looks up one key and falls back to a
 * fixed default when the key is absent. saveWeatherFeed and getWeatherFeed store the raw
 * downloaded feed text and its timestamp, which WeatherParse later reads back. While the screen is
 * between onResume and onPause, every preference change is forwarded to ClockiService as one of
 * two intent actions, and switching the weather service first clears the stored feed.
 */
package com.garroria.clockiwear;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class PreferenceActivitySmartWeather extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener 
{
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // The preference hierarchy is loaded first so the two findPreference lookups below can
        // find their keys.
        addPreferencesFromResource(R.xml.preference_weather);
		Preference preference_openweathermap = findPreference("openweathermap");
		preference_openweathermap.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
			    String url = "http://openweathermap.org/";
			    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			    startActivity(browserIntent);
				return true;
			}
		});		
		Preference preference_worldweatheronline = findPreference("worldweatheronline");
		preference_worldweatheronline.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
			    String url = "http://worldweatheronline.com/";
			    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			    startActivity(browserIntent);
				return true;
			}
		});		
    }
    
    static String getNESW(Context mContext, float azimut, float speed)
    {
    	String direction;
    	// Adding 22.5 degrees centres each 45-degree sector on its point before the integer
    	// division picks the case: azimut 350 gives 12.5, index 0; azimut 100 gives 122.5, index
    	// 2. Java's % keeps the sign, so an azimut at or below -67.5 yields a negative index and
    	// falls to the default empty string.
    	azimut = (22.5f + azimut) % 360;
    	// A calm reading, with speed exactly 0, returns the empty string whatever the azimut.
    	if (speed == 0)
    		direction = "";
   		else
		switch((int)(azimut/45))
		{
		    //Change the strings if you want
		    case 0:  direction = mContext.getString(R.string.S);break;
		    // Index k covers azimut 45k-22.5 to 45k+22.5. Index 0, around 0 degrees, returns the S
		    // label, and each later index steps one point clockwise from there.
		    case 1:  direction = mContext.getString(R.string.SW);break;
		    case 2:  direction = mContext.getString(R.string.W);break;
		    case 3:  direction = mContext.getString(R.string.NW);break;
		    case 4:  direction = mContext.getString(R.string.N);break;
		    case 5:  direction = mContext.getString(R.string.NE);break;
		    case 6:  direction = mContext.getString(R.string.E);break;
		    case 7:  direction = mContext.getString(R.string.SE);break;
		    default: direction = "";
		}
    	return(direction);
    }
    
    /**
     * Both values go through one editor and a single commit(), which writes synchronously, so the
     * feed and its time change together. Passing "" empties the feed, as onSharedPreferenceChanged
     * does.
     */
    static void saveWeatherFeed(Context mContext, String readWeatherFeed, long savedate)
    {
    	SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
    	SharedPreferences.Editor mEditor = mSharedPref.edit();
		mEditor.putString("WEATHERFEED", readWeatherFeed);
		mEditor.putLong("lastupdateweather", savedate);
    	mEditor.commit();
    }

    /**
     * Returns "" when nothing was saved; both WeatherParse parsers read their input here, and an
     * empty feed makes either one return false.
     */
    static String getWeatherFeed(Context mContext)
    {
    	SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
    	return mSharedPref.getString("WEATHERFEED", "");
    }
    
    public static Long getLastUpdateWeather(Context mContext)
    {
    	SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
    	return mSharedPref.getLong("lastupdateweather", 0);
    }
    
    static int getNumDays(Context mContext)
    {
    	// Only a single forecast day is used
    	return 1;
    }
        
	/**
	 * The interval is stored as a string of milliseconds. Non-negative values under one hour
	 * (3600000) are raised to 10800000, so "1800000" becomes 10800000, while "-1" passes through
	 * unchanged. A non-numeric string makes Long.parseLong throw NumberFormatException.
	 */
	static long getUpdateInterval(Context mContext)
	{
		SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		long val = Long.parseLong(mSharedPref.getString("updateInterval", "10800000"));
		if (val<3600000 && val>-1)
			val=10800000;
		return val;
	}	
	
	static String getCountryName(Context mContext)
    {
		SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		return mSharedPref.getString("countryName", "");
    }
	
	static String getCityName(Context mContext)
    {
		SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		return mSharedPref.getString("cityName", "");
    }
    
    static String getUnitCF(Context mContext)
    {
    	SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		return mSharedPref.getString("unitCF", "Celsius");
    }
    
    static String getUnitWindSpeed(Context mContext)
    {
    	SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		return mSharedPref.getString("unitWindSpeed", "Meters");
    }
    
    static String getUnitPressure(Context mContext)
    {
    	SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		return mSharedPref.getString("unitPressure", "mmHg");
    }

    static boolean getAutoLocation(Context mContext)
    {
    	SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		return mSharedPref.getBoolean("autoLocation", true);
    }
    
    /**
     * Stored as a string holding an int, with WWO's id as the default; WeatherParse.parse sends
     * any value other than WEATHER_SERVICE_OWM to the WWO parser.
     */
    static int getWeatherService(Context mContext)
    {
    	SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
    	return Integer.parseInt(mSharedPref.getString("weatherservice", WeatherParse.WEATHER_SERVICE_WWO + ""));
    }
        
    @Override
    protected void onResume()
    {
        super.onResume();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    protected void onPause() 
    {
    	super.onPause();
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    	pref.unregisterOnSharedPreferenceChangeListener(this);
    }  

    @Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) 
	{
    	// The two parsers expect different formats, JSON for OWM and comma-separated lines for
    	// WWO. Clearing the feed and stamping the current time keeps text in the previous
    	// service's format from reaching the newly chosen parser.
    	if (key.equals("weatherservice")) {
        	saveWeatherFeed(this, "", System.currentTimeMillis());
    	}
    	// These keys send the weather action, and any other key sends the general one. The
    	// non-short-circuit | evaluates every comparison but gives the same result as ||.
    	if (key.equals("updateInterval") | key.equals("autoLocation") | key.equals("countryName") | key.equals("cityName") | key.equals("showLocation") | key.equals("weatherservice") | key.equals("numDays"))
    		UpdateAutoUpdPrefs();
    	else
    		UpdatePrefs();
    }
	
	/**
	 * Both helpers start ClockiService with an action string telling it which kind of preference
	 * changed; they differ only in that action.
	 */
	protected void UpdatePrefs() {
        Intent service = new Intent(this, ClockiService.class);
        service.setAction("com.garroria.clockiwear.action.updateprefs");        
        startService(service);	
        
	}	
	
	protected void UpdateAutoUpdPrefs() {
        Intent service = new Intent(this, ClockiService.class);
        service.setAction("com.garroria.clockiwear.action.updatewatherprefs");        
        startService(service);
	}	
}
