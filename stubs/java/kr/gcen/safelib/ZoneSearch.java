/*
 * Stand-in for the area lookup library kr.gcen.safelib, which is not served by any registry: finds
 * the safe zone holding a point, from the plain polygon file safelib.zone (one zone a line:
 * id|grade|area|polygon, see PolygonFile).
 */
package kr.gcen.safelib;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ZoneSearch {
    private volatile List<PolygonFile> zones = Collections.emptyList();

    /** Replaces the zones with the file's; on a bad file keeps the old ones. */
    public void loadFromFile(InputStream in) throws IOException {
        zones = PolygonFile.read(in, "id", "grade", "area");
    }

    /** id, grade and area of the zone holding the point, or null outside every zone. */
    public Map<String, String> searchByPoint(double lon, double lat) {
        return PolygonFile.find(zones, lon, lat);
    }
}
