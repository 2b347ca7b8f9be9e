// Stands in for the weather provider's HTTP API, which is gone: a small local server (JDK
// com.sun.net.httpserver) answering GET /search?q= and GET /weather?lat=&lon= with JSON computed
// from the coordinates and the current time (a simple deterministic model, no canned answers).
package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {

    private static final String[] ICONS = {"clear", "partly_cloudy", "cloudy", "rain", "snow", "storm"};
    private static final String[] TEXTS = {"Clear", "Partly cloudy", "Cloudy", "Rain", "Snow", "Thunderstorm"};
    private static final String[] DIRS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    private static final int CLEAR = 0, PARTLY = 1, CLOUDY = 2, RAIN = 3, SNOW = 4, STORM = 5;

    private static List<String[]> places;
    private final HttpServer server;

    public WeatherServer(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    public int getPort() { return server.getAddress().getPort(); }

    public String getBaseUrl() { return "http://localhost:" + getPort() + "/"; }

    public static void main(String[] args) {
        WeatherServer ws = new WeatherServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        ws.start();
        System.out.println(ws.getBaseUrl());
    }

    private void answer(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + getPort()) + "/";
            if ("/search".equals(path)) {
                body = search(q.containsKey("q") ? q.get("q") : "");
            } else if ("/weather".equals(path)) {
                body = weather(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")), base);
            } else {
                code = 404;
                body = "{\"error\":\"not found\"}";
            }
        } catch (RuntimeException e) {
            code = 400;
            body = "{\"error\":" + str(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return map;
    }

    private static synchronized List<String[]> places() {
        if (places == null) {
            List<String[]> list = new ArrayList<String[]>();
            try {
                InputStream in = WeatherServer.class.getResourceAsStream("places.csv");
                if (in == null) {
                    in = new FileInputStream(new File("stubs/weatherserver/places.csv"));
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line = reader.readLine(); // header: name,country,lat,lon,tz
                while ((line = reader.readLine()) != null) {
                    if (!line.trim().isEmpty()) {
                        list.add(line.trim().split(","));
                    }
                }
                reader.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            places = list;
        }
        return places;
    }

    private static String search(String text) {
        String t = text.trim().toLowerCase(Locale.ROOT);
        List<String[]> starts = new ArrayList<String[]>();
        List<String[]> contains = new ArrayList<String[]>();
        for (String[] p : places()) {
            String name = p[0].toLowerCase(Locale.ROOT);
            if (name.startsWith(t)) {
                starts.add(p);
            } else if (name.contains(t)) {
                contains.add(p);
            }
        }
        starts.addAll(contains);
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < starts.size(); i++) {
            String[] p = starts.get(i);
            sb.append(i > 0 ? "," : "").append(place(p[0], p[1], Double.parseDouble(p[2]), Double.parseDouble(p[3]), p[4]));
        }
        return sb.append("]").toString();
    }

    private static String place(String name, String country, double lat, double lon, String tz) {
        return "{\"name\":" + str(name) + ",\"country\":" + str(country) + ",\"lat\":" + lat
                + ",\"lon\":" + lon + ",\"tz\":" + str(tz) + "}";
    }

    private static String[] nearest(double lat, double lon) {
        String[] best = null;
        double bestKm = Double.MAX_VALUE;
        for (String[] p : places()) {
            double la1 = Math.toRadians(lat), la2 = Math.toRadians(Double.parseDouble(p[2]));
            double dLa = la2 - la1, dLo = Math.toRadians(Double.parseDouble(p[3]) - lon);
            double a = Math.sin(dLa / 2) * Math.sin(dLa / 2)
                    + Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
            double km = 12742 * Math.asin(Math.min(1, Math.sqrt(a)));
            if (km < bestKm) {
                bestKm = km;
                best = p;
            }
        }
        return best;
    }

    private static String weather(double lat, double lon, String base) {
        String[] p = nearest(lat, lon);
        ZoneId zone = ZoneId.of(p[4]);
        ZonedDateTime now = ZonedDateTime.now(zone);
        LocalDate today = now.toLocalDate();
        double hourNow = now.getHour() + now.getMinute() / 60.0;
        long salt = Math.round(lat * 10) * 73856093L ^ Math.round(lon * 10) * 19349663L;

        int tempNow = (int) Math.round(temp(lat, salt, today, hourNow));
        int cond = condition(salt, today, now.getHour(), tempNow);
        double wind = Math.round((4 + hash(salt, today.toEpochDay(), 7) % 250 / 10.0 + (cond == STORM ? 20 : 0)) * 10) / 10.0;
        int humidity = new int[]{40, 55, 70, 85, 85, 90}[cond] + hash(salt, today.toEpochDay(), 8) % 10;
        double precip = cond == RAIN ? 0.5 + hash(salt, today.toEpochDay(), 9) % 45 / 10.0
                : cond == STORM ? 5 + hash(salt, today.toEpochDay(), 9) % 100 / 10.0
                : cond == SNOW ? 0.5 + hash(salt, today.toEpochDay(), 9) % 25 / 10.0 : 0;
        double feels = tempNow;
        if (tempNow <= 10 && wind > 4.8) {
            double v = Math.pow(wind, 0.16);
            feels = 13.12 + 0.6215 * tempNow - 11.37 * v + 0.3965 * tempNow * v;
        } else if (tempNow >= 27) {
            feels = tempNow + (humidity - 40) / 10.0;
        }
        double alpha = 17.27 * tempNow / (237.7 + tempNow) + Math.log(humidity / 100.0);
        int dew = (int) Math.round(237.7 * alpha / (17.27 - alpha));
        int pressure = 1013 - new int[]{0, 2, 4, 8, 8, 15}[cond] + hash(salt, today.toEpochDay(), 10) % 7 - 3;

        StringBuilder sb = new StringBuilder();
        sb.append("{\"location\":").append(place(p[0], p[1], lat, lon, p[4]));
        sb.append(",\"current\":{\"temp_c\":").append(tempNow)
                .append(",\"condition\":").append(str(TEXTS[cond]))
                .append(",\"icon\":").append(str(icon(base, cond)))
                .append(",\"wind_kph\":").append(wind)
                .append(",\"wind_dir\":").append(str(DIRS[hash(salt, today.toEpochDay(), 11) % 8]))
                .append(",\"humidity\":").append(humidity)
                .append(",\"precip_mm\":").append(Math.round(precip * 10) / 10.0)
                .append(",\"feelslike_c\":").append(Math.round(feels))
                .append(",\"dewpoint_c\":").append(dew)
                .append(",\"pressure_mb\":").append(pressure).append("}");
        double dayBase = dayBase(lat, salt, today);
        sb.append(",\"today\":{\"max_c\":").append(Math.round(dayBase + 5))
                .append(",\"min_c\":").append(Math.round(dayBase - 5))
                .append(",\"sunrise\":").append(str(sun(lat, lon, today, zone, true)))
                .append(",\"sunset\":").append(str(sun(lat, lon, today, zone, false))).append("}");
        sb.append(",\"hourly\":[");
        ZonedDateTime hour = now.withMinute(0).withSecond(0).withNano(0);
        for (int i = 0; i < 24; i++) {
            ZonedDateTime h = hour.plusHours(i);
            int t = (int) Math.round(temp(lat, salt, h.toLocalDate(), h.getHour()));
            int c = condition(salt, h.toLocalDate(), h.getHour(), t);
            sb.append(i > 0 ? "," : "").append("{\"time\":").append(str(String.format(Locale.ROOT, "%02d:00", h.getHour())))
                    .append(",\"temp_c\":").append(t).append(",\"condition\":").append(str(TEXTS[c]))
                    .append(",\"icon\":").append(str(icon(base, c))).append("}");
        }
        sb.append("],\"daily\":[");
        for (int i = 0; i < 7; i++) {
            LocalDate d = today.plusDays(i);
            double b = dayBase(lat, salt, d);
            int c = condition(salt, d, 12, (int) Math.round(b));
            sb.append(i > 0 ? "," : "").append("{\"date\":").append(str(d.toString()))
                    .append(",\"day\":").append(str(d.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US)))
                    .append(",\"max_c\":").append(Math.round(b + 5)).append(",\"min_c\":").append(Math.round(b - 5))
                    .append(",\"condition\":").append(str(TEXTS[c])).append(",\"icon\":").append(str(icon(base, c))).append("}");
        }
        return sb.append("]}").toString();
    }

    /** Mean temperature of a day: warmer near the equator, a seasonal swing growing with latitude, a daily jitter. */
    private static double dayBase(double lat, long salt, LocalDate day) {
        double season = Math.cos(2 * Math.PI * (day.getDayOfYear() - 200) / 365.0) * (lat >= 0 ? 1 : -1);
        return 28 - 0.35 * Math.abs(lat) + 0.18 * Math.abs(lat) * season + hash(salt, day.toEpochDay(), 1) % 7 - 3;
    }

    /** Temperature at a local hour: the day's mean plus a swing of 5 degrees peaking at 15:00. */
    private static double temp(double lat, long salt, LocalDate day, double hour) {
        return dayBase(lat, salt, day) + 5 * Math.cos(2 * Math.PI * (hour - 15) / 24);
    }

    /** Condition of a 6-hour block of a day; precipitation at or below 0 degrees is snow. */
    private static int condition(long salt, LocalDate day, int hour, int tempC) {
        int h = hash(salt, day.toEpochDay(), 100 + hour / 6) % 100;
        int c = h < 35 ? CLEAR : h < 60 ? PARTLY : h < 78 ? CLOUDY : h < 93 ? RAIN : STORM;
        return (c == RAIN || c == STORM) && tempC <= 0 ? SNOW : c;
    }

    private static int hash(long salt, long day, int what) {
        long z = salt + day * 0x9E3779B97F4A7C15L + what * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return (int) ((z ^ (z >>> 31)) >>> 33);
    }

    private static String icon(String base, int cond) {
        return base + "icons/" + ICONS[cond] + ".png";
    }

    /** Sunrise or sunset as local "HH:mm" (NOAA solar equations; polar day/night clamped). */
    private static String sun(double lat, double lon, LocalDate day, ZoneId zone, boolean rise) {
        double g = 2 * Math.PI / 365 * (day.getDayOfYear() - 1);
        double eqTime = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g)
                - 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
        double decl = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g) - 0.006758 * Math.cos(2 * g)
                + 0.000907 * Math.sin(2 * g) - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
        double phi = Math.toRadians(lat);
        double cosHa = Math.cos(Math.toRadians(90.833)) / (Math.cos(phi) * Math.cos(decl)) - Math.tan(phi) * Math.tan(decl);
        double ha = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosHa))));
        double minutesUtc = 720 - 4 * (lon + (rise ? ha : -ha)) - eqTime;
        ZonedDateTime t = day.atStartOfDay(ZoneOffset.UTC).plusSeconds(Math.round(minutesUtc * 60)).withZoneSameInstant(zone);
        return String.format(Locale.ROOT, "%02d:%02d", t.getHour(), t.getMinute());
    }

    private static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
