/*
 * Stand-in for the area lookup library kr.gcen.safelib, which is not served by any registry: finds
 * the administrative area holding a point, from the plain polygon file safelib.area (one area a
 * line: code|area1|area2|polygon, see PolygonFile).
 */
package kr.gcen.safelib;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AreaSearch {
    private volatile List<PolygonFile> areas = Collections.emptyList();

    /** Replaces the areas with the file's; on a bad file keeps the old ones. */
    public void loadFromFile(InputStream in) throws IOException {
        areas = PolygonFile.read(in, "code", "area1", "area2");
    }

    /** code, area1 and area2 of the area holding the point, or null outside every area. */
    public Map<String, String> searchByPoint(double lon, double lat) {
        return PolygonFile.find(areas, lon, lat);
    }
}
