/*
 * Part of the stand-in for the area lookup library kr.gcen.safelib, which is not served by any
 * registry. Reads the plain polygon files safelib.area and safelib.zone: one place a line,
 * "field|field|...|lon lat;lon lat;..." (WGS84 degrees), blank lines and lines starting with '#'
 * skipped; finds the first place whose polygon holds a point.
 */
package kr.gcen.safelib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PolygonFile {
    final Map<String, String> fields = new LinkedHashMap<>();
    double[] lon;
    double[] lat;

    static List<PolygonFile> read(InputStream in, String... keys) throws IOException {
        List<PolygonFile> places = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        for (int n = 1; (line = reader.readLine()) != null; n++) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\|");
            if (parts.length != keys.length + 1) throw new IOException("line " + n + ": " + parts.length + " fields");
            PolygonFile place = new PolygonFile();
            for (int i = 0; i < keys.length; i++) place.fields.put(keys[i], parts[i].trim());
            String[] points = parts[keys.length].split(";");
            if (points.length < 3) throw new IOException("line " + n + ": not a polygon");
            place.lon = new double[points.length];
            place.lat = new double[points.length];
            for (int i = 0; i < points.length; i++) {
                String[] xy = points[i].trim().split("\\s+");
                try {
                    place.lon[i] = Double.parseDouble(xy[0]);
                    place.lat[i] = Double.parseDouble(xy[1]);
                } catch (RuntimeException e) {
                    throw new IOException("line " + n + ": bad point " + points[i]);
                }
            }
            places.add(place);
        }
        return places;
    }

    /** The fields of the first place holding the point (a copy), or null. */
    static Map<String, String> find(List<PolygonFile> places, double lon, double lat) {
        for (PolygonFile place : places) {
            if (place.holds(lon, lat)) return new LinkedHashMap<>(place.fields);
        }
        return null;
    }

    private boolean holds(double x, double y) {
        boolean inside = false;
        for (int i = 0, j = lon.length - 1; i < lon.length; j = i++) {
            if ((lat[i] > y) != (lat[j] > y)
                    && x < (lon[j] - lon[i]) * (y - lat[i]) / (lat[j] - lat[i]) + lon[i]) {
                inside = !inside;
            }
        }
        return inside;
    }
}
