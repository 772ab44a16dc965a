/*
 * Turns the raw weather feed saved in the preferences into display fields for one day. parse
 * dispatches on the service id to parseOWM, which reads a JSON document, or to parseWWO, which
 * reads comma-separated lines. Each parser fills the same text fields, the numeric wind direction
 * and weather code, both icon codes, and a daily maximum temperature array with its max and min. A
 * parser returns true only when it reaches its end without an exception. On failure it returns
 * false, and fields already written keep their new values while the rest keep their "?" or earlier
 * contents, so callers read the fields after parse returns.
 */
package com.garroria.clockiwear;

import android.content.Context;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherParse {
	/**
	 * Each text field starts as "?" so that a value the parser never reaches still shows a
	 * placeholder.
	 */
	String temp_C = "?";
	String temp_F = "?";
	String tempMaxC = "?";
	String tempMinC = "?";
	String tempMaxF = "?";
	String tempMinF = "?";
	int weatherCode = 0;
	String observation_time = "?";
	String pressurehPa = "?";
	String pressuremmHg = "?";
	String humidity = "?";
	float winddirDegree = 0;
	String windspeedKMPH = "?";
	String windspeedMiPH = "?";
	String windspeedMPS = "?";
	String precipMM = "?";
	String cityname = "?";
	/**
	 * weatherIcon holds a four-digit code from getIconCodeWWO or getIconCodeOWM, and weatherIconBW
	 * holds a two-digit code followed by a d or n letter.
	 */
	String weatherIcon = "0001";
	String weatherIconBW = "00d";
	
	/**
	 * These are the service ids matched against the integer stored under the weatherservice
	 * preference.
	 */
	static int WEATHER_SERVICE_WWO = 0;
	static int WEATHER_SERVICE_OWM = 1;
	private Context mContext;
	/**
	 * These are filled by the loop at the end of each parser. getNumDays returns 1, so temparr has
	 * one entry, and maxtemp and mintemp both equal it.
	 */
	int maxtemp;
	int mintemp;
	int[] temparr = null;	
	
	WeatherParse(Context context)
	{
		mContext = context;
	}
	
	/**
	 * Maps a WWO condition code to a four-digit icon code. Several codes share one icon, for
	 * example 182, 185 and 281 all give 0021, and any unlisted code falls back to 0001, the same
	 * as 113.
	 */
	private String getIconCodeWWO(int weathercode)
	{
		String iconCode;
		switch(weathercode) {
	        case 113:  iconCode = "0001";break;
	        case 116:  iconCode = "0002";break;
	        case 119:  iconCode = "0003";break;
	        case 122:  iconCode = "0004";break;
	        case 143:  iconCode = "0006";break;
	        case 176:  iconCode = "0009";break;
	        case 179:  iconCode = "0013";break;
	        case 182:  iconCode = "0021";break;
	        case 185:  iconCode = "0021";break;
	        case 200:  iconCode = "0016";break;
	        case 227:  iconCode = "0019";break;
	        case 230:  iconCode = "0020";break;
	        case 248:  iconCode = "0007";break;
	        case 260:  iconCode = "0007";break;
	        case 263:  iconCode = "0009";break;
	        case 266:  iconCode = "0017";break;
	        case 281:  iconCode = "0021";break;
	        case 284:  iconCode = "0021";break;
	        case 293:  iconCode = "0017";break;
	        case 296:  iconCode = "0017";break;
	        case 299:  iconCode = "0010";break;
	        case 302:  iconCode = "0018";break;
	        case 305:  iconCode = "0010";break;
	        case 308:  iconCode = "0018";break;
	        case 311:  iconCode = "0021";break;
	        case 314:  iconCode = "0021";break;
	        case 317:  iconCode = "0021";break;
	        case 320:  iconCode = "0019";break;
	        case 323:  iconCode = "0011";break;
	        case 326:  iconCode = "0011";break;
	        case 329:  iconCode = "0020";break;
	        case 332:  iconCode = "0020";break;
	        case 335:  iconCode = "0012";break;
	        case 338:  iconCode = "0020";break;
	        case 350:  iconCode = "0021";break;
	        case 353:  iconCode = "0021";break;
	        case 356:  iconCode = "0010";break;
	        case 359:  iconCode = "0018";break;
	        case 362:  iconCode = "0013";break;
	        case 365:  iconCode = "0013";break;
	        case 368:  iconCode = "0011";break;
	        case 371:  iconCode = "0012";break;
	        case 374:  iconCode = "0013";break;
	        case 377:  iconCode = "0021";break;
	        case 386:  iconCode = "0016";break;
	        case 389:  iconCode = "0024";break;
	        case 392:  iconCode = "0016";break;
	        case 395:  iconCode = "0012";break;
	        default:   iconCode = "0001";break; 
		}
		return(iconCode);
	}
	
	/**
	 * Appends d or n, taken from isNight, to a two-digit code, so 176 at night gives 10n. An
	 * unlisted code returns 00d regardless of isNight.
	 */
	private String getBWIconCodeWWO(int weathercode, boolean isNight)
	{
		String iconCode;
		String dn = "d";
		if (isNight)
			dn = "n";
		switch(weathercode) {
	        case 113:  iconCode = "01" + dn;break;
	        case 116:  iconCode = "02" + dn;break;
	        case 119:  iconCode = "03" + dn;break;
	        case 122:  iconCode = "04" + dn;break;
	        case 143:  iconCode = "50" + dn;break;
	        case 176:  iconCode = "10" + dn;break;
	        case 179:  iconCode = "13" + dn;break;
	        case 182:  iconCode = "09" + dn;break;
	        case 185:  iconCode = "09" + dn;break;
	        case 200:  iconCode = "11" + dn;break;
	        case 227:  iconCode = "13" + dn;break;
	        case 230:  iconCode = "13" + dn;break;
	        case 248:  iconCode = "50" + dn;break;
	        case 260:  iconCode = "50" + dn;break;
	        case 263:  iconCode = "10" + dn;break;
	        case 266:  iconCode = "09" + dn;break;
	        case 281:  iconCode = "09" + dn;break;
	        case 284:  iconCode = "09" + dn;break;
	        case 293:  iconCode = "09" + dn;break;
	        case 296:  iconCode = "09" + dn;break;
	        case 299:  iconCode = "09" + dn;break;
	        case 302:  iconCode = "09" + dn;break; 
	        case 305:  iconCode = "09" + dn;break;
	        case 308:  iconCode = "09" + dn;break;
	        case 311:  iconCode = "09" + dn;break;
	        case 314:  iconCode = "09" + dn;break;
	        case 317:  iconCode = "09" + dn;break;
	        case 320:  iconCode = "13" + dn;break;
	        case 323:  iconCode = "13" + dn;break;
	        case 326:  iconCode = "13" + dn;break;
	        case 329:  iconCode = "13" + dn;break;
	        case 332:  iconCode = "13" + dn;break;
	        case 335:  iconCode = "13" + dn;break;
	        case 338:  iconCode = "13" + dn;break;
	        case 350:  iconCode = "09" + dn;break;
	        case 353:  iconCode = "09" + dn;break;
	        case 356:  iconCode = "09" + dn;break;
	        case 359:  iconCode = "09" + dn;break;
	        case 362:  iconCode = "13" + dn;break;
	        case 365:  iconCode = "13" + dn;break;
	        case 368:  iconCode = "13" + dn;break;
	        case 371:  iconCode = "13" + dn;break;
	        case 374:  iconCode = "13" + dn;break;
	        case 377:  iconCode = "09" + dn;break;
	        case 386:  iconCode = "11" + dn;break;
	        case 389:  iconCode = "11" + dn;break;
	        case 392:  iconCode = "11" + dn;break;
	        case 395:  iconCode = "13" + dn;break;
	        default:   iconCode = "00d";break; 
		}
		return(iconCode);
	}	
	
	/**
	 * Maps an OWM weather id to the same four-digit icon set used for WWO, grouping ranges: every
	 * listed 3xx id gives 0017, 701 gives 0006, and 711 to 781 give 0007. Unlisted ids, including
	 * the initial weatherCode 0, give 0001.
	 */
	private String getIconCodeOWM(int weathercode)
	{
		String iconCode;
		switch(weathercode) {
			case 200: iconCode = "0024";break;
			case 201: iconCode = "0024";break;
			case 202: iconCode = "0024";break;
			case 210: iconCode = "0016";break;
			case 211: iconCode = "0016";break;
			case 212: iconCode = "0016";break;
			case 221: iconCode = "0016";break;
			case 230: iconCode = "0016";break;
			case 231: iconCode = "0016";break;
			case 232: iconCode = "0016";break;
			case 300: iconCode = "0017";break;
			case 301: iconCode = "0017";break;
			case 302: iconCode = "0017";break;
			case 310: iconCode = "0017";break;
			case 311: iconCode = "0017";break;
			case 312: iconCode = "0017";break;
			case 313: iconCode = "0017";break;
			case 314: iconCode = "0017";break;
			case 321: iconCode = "0017";break;
			case 500: iconCode = "0009";break;
			case 501: iconCode = "0009";break;
			case 502: iconCode = "0010";break;
			case 503: iconCode = "0010";break;
			case 504: iconCode = "0010";break;
			case 511: iconCode = "0021";break;
			case 520: iconCode = "0018";break;
			case 521: iconCode = "0018";break;
			case 522: iconCode = "0018";break;
			case 531: iconCode = "0018";break;
			case 600: iconCode = "0013";break;
			case 601: iconCode = "0013";break;
			case 602: iconCode = "0013";break;
			case 611: iconCode = "0021";break;
			case 612: iconCode = "0021";break;
			case 615: iconCode = "0021";break;
			case 616: iconCode = "0021";break;
			case 620: iconCode = "0011";break;
			case 621: iconCode = "0019";break;
			case 622: iconCode = "0020";break;
			case 701: iconCode = "0006";break;
			case 711: iconCode = "0007";break;
			case 721: iconCode = "0007";break;
			case 731: iconCode = "0007";break;
			case 741: iconCode = "0007";break;
			case 751: iconCode = "0007";break;
			case 761: iconCode = "0007";break;
			case 762: iconCode = "0007";break;
			case 771: iconCode = "0007";break;
			case 781: iconCode = "0007";break;
			case 800: iconCode = "0001";break;
			case 801: iconCode = "0002";break;
			case 802: iconCode = "0002";break;
			case 803: iconCode = "0003";break;
			case 804: iconCode = "0004";break;
				default: iconCode = "0001";break; 
		}
		return(iconCode);
	}
	
	/**
	 * new BigDecimal(double) keeps the exact binary value. A half that binary holds exactly rounds
	 * up, so 1.25 to one place gives 1.3, but 2.675, stored slightly below, gives 2.67.
	 */
	private double round(double unrounded, int precision) {
	    BigDecimal rounded = new BigDecimal(unrounded);
	    rounded = rounded.setScale(precision, BigDecimal.ROUND_HALF_UP);
	    return rounded.doubleValue();
	}	

	/**
	 * Expects a JSON object with a current object and a forecast object whose list array holds one
	 * entry per day. showday 0 reads the current conditions, and showday n reads list[n-1]. Values
	 * are taken as Celsius, hPa and m/s and converted here.
	 */
	protected boolean parseOWM(int showday) {
		boolean result = false;
		String readWeatherFeed = PreferenceActivitySmartWeather.getWeatherFeed(mContext);
		try
		{
			JSONObject jsonObject = new JSONObject(readWeatherFeed);
			if(jsonObject!= null){
				JSONObject jcurrent = jsonObject.getJSONObject("current"); 
				JSONObject jweather = jsonObject.getJSONObject("forecast"); 
				JSONArray jweatherarray = jweather.getJSONArray("list");
				cityname = jcurrent.getString("name");
				if(showday == 0) {
					// Fahrenheit is 1.8 times Celsius plus 32, rounded: 20.4 gives "20" and 68.72,
					// stored as "69".
					double t = jcurrent.getJSONObject("main").optDouble("temp");
					temp_C = String.valueOf(Math.round(t));
					temp_F = String.valueOf(Math.round(1.8*t + 32));
					// A missing or non-integer id leaves weatherCode unchanged. The icon read on
					// the next line instead throws, ending the parse with false, if the weather
					// array is missing.
					try {
						weatherCode = jcurrent.getJSONArray("weather").getJSONObject(0).getInt("id");
					} catch(Exception e) {}
					weatherIconBW = jcurrent.getJSONArray("weather").getJSONObject(0).getString("icon");
					double p = jcurrent.getJSONObject("main").getDouble("pressure");
					pressurehPa =String.valueOf(Math.round(p));
					// Converts hPa to mmHg: 1013 times 0.75006 is 759.8, stored as "760".
					pressuremmHg =String.valueOf(Math.round(p*0.75006375541921));
					humidity = String.valueOf(Math.round(jcurrent.getJSONObject("main").getDouble("humidity")));
					winddirDegree = (float)jcurrent.getJSONObject("wind").getDouble("deg");
					float v = (float)jcurrent.getJSONObject("wind").getDouble("speed");
					windspeedMPS = String.valueOf(Math.round(v));
					// Converts m/s to km/h and mph: 5 m/s gives "18" and 11.18, stored as "11".
					windspeedKMPH = String.valueOf(Math.round(v*3.6));
					windspeedMiPH = String.valueOf(Math.round(v*2.236936292054));
					// Rain and snow are optional. A missing one throws inside its own try and
					// leaves 0, and precipMM is the larger of the two, rounded.
					float r = 0;
					try {
						r = (float)jcurrent.getJSONObject("rain").getDouble("3h");
					} catch (Exception e) {}
					float s = 0;
					try {
						s = (float)jcurrent.getJSONObject("snow").getDouble("3h");
					} catch (Exception e) {}
					float m = Math.max(r,  s);
					precipMM = String.valueOf(Math.round(m));
				} else {
					// Forecast entries keep daily temperatures under temp.max and temp.min and put
					// pressure, humidity, deg and speed directly on the entry, unlike the current
					// object.
					double c = jweatherarray.getJSONObject(showday-1).getJSONObject("temp").getDouble("max");
					tempMaxC = String.valueOf(Math.round(c));
					tempMaxF = String.valueOf(Math.round(1.8*c + 32));
					c = jweatherarray.getJSONObject(showday-1).getJSONObject("temp").getDouble("min");
					tempMinC = String.valueOf(Math.round(c));
					tempMinF = String.valueOf(Math.round(1.8*c + 32));
					try {
						weatherCode = jweatherarray.getJSONObject(showday-1).getJSONArray("weather").getJSONObject(0).getInt("id");
					} catch(Exception e) {}
					weatherIconBW = jweatherarray.getJSONObject(showday-1).getJSONArray("weather").getJSONObject(0).getString("icon");
					double p = jweatherarray.getJSONObject(showday-1).getDouble("pressure");
					pressurehPa =String.valueOf(Math.round(p));
					pressuremmHg =String.valueOf(Math.round(p*0.75006375541921));
					humidity = String.valueOf(Math.round(jweatherarray.getJSONObject(showday-1).getDouble("humidity")));
					winddirDegree = (float)jweatherarray.getJSONObject(showday-1).getDouble("deg");
					float v = (float)jweatherarray.getJSONObject(showday-1).getDouble("speed");
					windspeedMPS = String.valueOf(Math.round(v));
					windspeedKMPH = String.valueOf(Math.round(v*3.6));
					windspeedMiPH = String.valueOf(Math.round(v*2.236936292054));
					// Here rain and snow are plain numbers on the entry; a missing one stays 0.
					float r = 0;
					try {
						r = (float)jweatherarray.getJSONObject(showday-1).getDouble("rain");
					} catch (Exception e) {}
					float s = 0;
					try {
						s = (float)jweatherarray.getJSONObject(showday-1).getDouble("snow");
					} catch (Exception e) {}
					float m = Math.max(r, s);
					precipMM = String.valueOf(Math.round(m));
				}
				// With getNumDays at 1, this reads only list[0].temp.max. The MIN_VALUE and
				// MAX_VALUE starting points let the first value set both maxtemp and mintemp.
				temparr = new int[PreferenceActivitySmartWeather.getNumDays(mContext)];
				maxtemp = Integer.MIN_VALUE;
				mintemp = Integer.MAX_VALUE;
				for (int i=0; i<PreferenceActivitySmartWeather.getNumDays(mContext); i++) {
					temparr[i] = Math.round((float)jweatherarray.getJSONObject(i).getJSONObject("temp").getDouble("max"));
					if (temparr[i] > maxtemp) maxtemp = temparr[i];
					if (temparr[i] < mintemp) mintemp = temparr[i];
				}
				// The four-digit icon is derived after the branches, so an id that failed to read
				// maps the previous code to its icon, and the initial 0 maps to 0001.
				weatherIcon = getIconCodeOWM(weatherCode);
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return(result);
	}
	
	protected boolean parseWWO(int showday) {
		boolean result = false;
		String weatherFeed = PreferenceActivitySmartWeather.getWeatherFeed(mContext);
		try {
			String[] daysfeed = weatherFeed.split("\\r?\\n");
			if (showday > 0) showday = showday*2 -1;
			String datafeed[] = daysfeed[showday].split(",");
			// Takes the first comma field of the last line and strips its double quotes.
			cityname = daysfeed[daysfeed.length-1].split(",")[0].replace("\"", "");
			boolean isNight = false;
			if (showday == 0) {
				temp_C = datafeed[1];
				temp_F = datafeed[2];
				weatherCode = Integer.parseInt(datafeed[3]);
				// Night is detected by the word night anywhere in column 4, and only
				// getBWIconCodeWWO uses it.
				isNight = datafeed[4].contains("night");
				float p = Float.parseFloat(datafeed[13]);
				pressurehPa = String.valueOf(Math.round(p));
				pressuremmHg = String.valueOf(Math.round(p*0.75006375541921));
				humidity = datafeed[11];
				float f = Float.parseFloat(datafeed[10]);
				precipMM = String.valueOf(Math.round(f));
				winddirDegree = Float.parseFloat(datafeed[8]);
				// Column 7 holds km/h, and multiplying by 0.27778 gives m/s, so 18 becomes 5.0,
				// stored as "5".
				f = Float.parseFloat(datafeed[7]);
				windspeedMPS = String.valueOf(Math.round(f*0.2777777777778));
				windspeedKMPH = datafeed[7];
				windspeedMiPH = datafeed[6];
			} else {
				tempMaxC  = datafeed[1];
				tempMaxF  = datafeed[2];
				tempMinC  = datafeed[3];
				tempMinF  = datafeed[4];
				// The rest of the day's values come from the following line, which has its own
				// column layout.
				datafeed = daysfeed[showday+1].split(",");
				weatherCode  = Integer.parseInt(datafeed[8]);
				isNight = datafeed[9].contains("night");
				float f = Float.parseFloat(datafeed[11]);
				precipMM = String.valueOf(Math.round(f));
				humidity  = datafeed[12];
				float p = Float.parseFloat(datafeed[14]);
				pressurehPa = String.valueOf(Math.round(p));
				pressuremmHg = String.valueOf(Math.round(p*0.75006375541921));
				winddirDegree  = Float.parseFloat(datafeed[6]);
				f = Float.parseFloat(datafeed[5]);
				windspeedMPS = String.valueOf(Math.round(f*0.2777777777778));
				windspeedKMPH  = datafeed[5];
				windspeedMiPH  = datafeed[4];
			}				
			temparr = new int[PreferenceActivitySmartWeather.getNumDays(mContext)];
			maxtemp = Integer.MIN_VALUE;
			mintemp = Integer.MAX_VALUE;
			for (int i=1; i<=PreferenceActivitySmartWeather.getNumDays(mContext); i++) {
				temparr[i-1] = Integer.parseInt(daysfeed[i*2].split(",") [2]);
				if (temparr[i-1] > maxtemp) maxtemp = temparr[i-1];
				if (temparr[i-1] < mintemp) mintemp = temparr[i-1];
			}
			weatherIcon = getIconCodeWWO(weatherCode);
			weatherIconBW = getBWIconCodeWWO(weatherCode, isNight);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return(result);
	}	
	
	/**
	 * Any service id other than WEATHER_SERVICE_OWM, including an unknown one, goes to the WWO
	 * parser.
	 */
	protected boolean parse(int showday, int weatherService) {
		if (weatherService == WEATHER_SERVICE_OWM) {
			return(parseOWM(showday));
		} else {
			return(parseWWO(showday));
		}
	}
}
