/*
 * Stand-in for the two weather services that ClockiService asks (OpenWeatherMap and
 * World Weather Online), which can't be reached here. It answers the requests ClockiService
 * makes, in the layout WeatherParse reads, from a places file; a place it doesn't hold gets 404.
 *
 *   java stubs/weather/weatherstub/WeatherServiceStub.java PORT PLACES-FILE
 *
 * A places file has one place a line:
 *   name,country,latitude,longitude,tempC,humidity,pressure hPa,wind km/h,wind degrees,precip mm,condition,day|night,forecast max C,forecast min C,forecast condition
 * with a condition out of: clear partly cloudy overcast fog rain showers thunder snow.
 */
package weatherstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherServiceStub {
    // condition -> World Weather Online code, OpenWeatherMap id, OpenWeatherMap icon
    private static final Map<String, String[]> CONDITIONS = new HashMap<>();
    static {
        String[][] table = {
                {"clear", "113", "800", "01"}, {"partly", "116", "801", "02"}, {"cloudy", "119", "803", "03"},
                {"overcast", "122", "804", "04"}, {"fog", "248", "741", "50"}, {"rain", "296", "500", "10"},
                {"showers", "353", "521", "09"}, {"thunder", "386", "211", "11"}, {"snow", "338", "601", "13"}};
        for (String[] row : table) {
            CONDITIONS.put(row[0], row);
        }
    }

    private final List<String[]> places;

    private WeatherServiceStub(List<String[]> places) {
        this.places = places;
    }

    public static HttpServer start(int port, String placesFile) throws IOException {
        List<String[]> places = new java.util.ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(placesFile))) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                places.add(line.split("\\s*,\\s*"));
            }
        }
        WeatherServiceStub stub = new WeatherServiceStub(places);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("weather services stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * This stub ignores the units parameter and always answers in metric units, unlike
     * OpenWeatherMap, which gives kelvin when units is left out.
     */
    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String path = exchange.getRequestURI().getPath();
        String body = null;
        if (path.equals("/data/2.5/weather") || path.equals("/data/2.5/forecast/daily")) {
            String[] place = query.containsKey("q") ? byName(query.get("q"))
                    : byCoordinates(query.get("lat"), query.get("lon"));
            if (place != null) {
                body = path.endsWith("weather") ? owmCurrent(place) : owmForecast(place);
            }
        } else if (path.equals("/premium/v1/weather.ashx") && query.containsKey("q")) {
            String[] q = query.get("q").split(",");
            String[] place = byName(query.get("q"));
            if (place == null && q.length == 2 && q[0].matches("[-0-9.]+")) {
                place = byCoordinates(q[0], q[1]);
            }
            if (place != null) {
                body = wwoCsv(place);
            }
        }
        byte[] bytes = (body != null ? body : "not found\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String[] byName(String q) {
        String[] parts = q.split(",");
        for (String[] place : places) {
            if (place[0].equalsIgnoreCase(parts[0].trim())
                    && (parts.length < 2 || parts[1].trim().isEmpty() || place[1].equalsIgnoreCase(parts[1].trim()))) {
                return place;
            }
        }
        return null;
    }

    // The place within half a degree of the coordinates
    private String[] byCoordinates(String lat, String lon) {
        if (lat == null || lon == null) {
            return null;
        }
        for (String[] place : places) {
            if (Math.abs(Double.parseDouble(place[2]) - Double.parseDouble(lat)) <= 0.5
                    && Math.abs(Double.parseDouble(place[3]) - Double.parseDouble(lon)) <= 0.5) {
                return place;
            }
        }
        return null;
    }

    private static double d(String value) {
        return Double.parseDouble(value);
    }

    private static long f(String celsius) {
        return Math.round(d(celsius) * 1.8 + 32);
    }

    private static String owmWeather(String condition, String dayNight) {
        String[] c = CONDITIONS.get(condition);
        return String.format("[{\"id\":%s,\"main\":\"%s\",\"icon\":\"%s%s\"}]", c[2], condition, c[3], dayNight.startsWith("n") ? "n" : "d");
    }

    private static String owmCurrent(String[] p) {
        return String.format(Locale.US, "{\"name\":\"%s\",\"coord\":{\"lat\":%s,\"lon\":%s},\"weather\":%s,"
                        + "\"main\":{\"temp\":%s,\"pressure\":%s,\"humidity\":%s},\"wind\":{\"speed\":%.1f,\"deg\":%s},\"rain\":{\"3h\":%s}}",
                p[0], p[2], p[3], owmWeather(p[10], p[11]), p[4], p[6], p[5], d(p[7]) / 3.6, p[8], p[9]);
    }

    private static String owmForecast(String[] p) {
        // The answer always holds one day, tomorrow, whatever cnt the request asks, unlike
        // OpenWeatherMap's daily forecast, which lists as many days as cnt asks.
        return String.format(Locale.US, "{\"city\":{\"name\":\"%s\",\"country\":\"%s\"},\"cnt\":1,\"list\":[{\"dt\":%d,"
                        + "\"temp\":{\"min\":%s,\"max\":%s},\"pressure\":%s,\"humidity\":%s,\"weather\":%s,\"speed\":%.1f,\"deg\":%s,\"rain\":%s}]}",
                p[0], p[1], LocalDate.now().plusDays(1).toEpochDay() * 86400, p[13], p[12], p[6], p[5],
                owmWeather(p[14], "d"), d(p[7]) / 3.6, p[8], p[9]);
    }

    private static String wwoIcon(String condition, String dayNight) {
        return "http://127.0.0.1/images/wsymbol_" + CONDITIONS.get(condition)[1] + "_" + condition
                + (dayNight.startsWith("n") ? "_night" : "") + ".png";
    }

    // Current conditions; a day's line and its 24-hour line; the place
    private static String wwoCsv(String[] p) {
        // One forecast day is written whatever num_of_days asks, whereas World Weather Online
        // gives that many days.
        String wwoCode = CONDITIONS.get(p[10])[1];
        long miles = Math.round(d(p[7]) / 1.609344);
        StringBuilder csv = new StringBuilder("#The CSV format is as follows:\n");
        csv.append("#observation_time,temp_C,temp_F,weatherCode,weatherIconUrl,weatherDesc,windspeedMiles,windspeedKmph,"
                + "winddirDegree,winddir16Point,precipMM,humidity,visibility,pressure,cloudcover\n");
        csv.append(String.join(",", "12:00 PM", p[4], String.valueOf(f(p[4])), wwoCode, wwoIcon(p[10], p[11]), p[10],
                String.valueOf(miles), p[7], p[8], "", p[9], p[5], "10", p[6], "50")).append("\n");
        String date = LocalDate.now().plusDays(1).toString();
        String forecastCode = CONDITIONS.get(p[14])[1];
        csv.append(String.join(",", date, p[12], String.valueOf(f(p[12])), p[13], String.valueOf(f(p[13])))).append("\n");
        csv.append(String.join(",", date, "0", p[12], String.valueOf(f(p[12])), String.valueOf(miles), p[7], p[8], "",
                forecastCode, wwoIcon(p[14], "d"), p[14], p[9], p[5], "10", p[6], "50")).append("\n");
        csv.append(String.format("\"%s\",\"%s\",\"%s\",\"%s\"\n", p[0], p[1], p[2], p[3]));
        return csv.toString();
    }
}
