/*
 * Stand-in for the app server's location report paths (part of the stub server in this folder):
 * safe return, taxi, scout, scouter and SOS reports. Each report's fields are checked; the reports
 * are kept (StubServer.received). A service goes on until the server ends it: the operator closes
 * its sequence (close), or, for safe return and taxi, CLOSE_TERM minutes have passed (by TAKE_DATE)
 * since the sequence's first report. Answers {"result":{"RTN_CD","RTN_RSN"}}, RTN_CD "0" to go on
 * and "-1" to end; safe return adds NEAR_YN, "Y" once the return is over.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class ReportServer {
    static final String SAFE = "mapi/ansim/goingHome.do";
    static final String TAXI = "mapi/taxi/onTaxi.do";
    private static final Map<StubServer, Set<String>> CLOSED = Collections.synchronizedMap(new WeakHashMap<>());

    static void register(StubServer s) {
        Set<String> closed = ConcurrentHashMap.newKeySet();
        CLOSED.put(s, closed);
        for (String path : new String[]{SAFE, TAXI, "mapi/scout/goingScout.do", "mapi/scouter/srtScouterTrace.do", "mapi/sos/ecalling.do"}) {
            s.route(path, r -> report(s, r, closed));
        }
    }

    /** The operator ends the service of a sequence: its next report is answered "-1". */
    public static void close(StubServer s, String svcSeq) {
        CLOSED.get(s).add(svcSeq);
    }

    static StubServer.Response report(StubServer s, StubServer.Request r, Set<String> closed) throws Exception {
        Map<String, String> p = r.params();
        boolean term = r.path.equals(SAFE) || r.path.equals(TAXI);
        String fault = check(p, term, !r.path.contains("scout"));
        String seq = p.get("SVC_SEQ");
        String end = fault != null ? fault : closed.contains(seq) ? "closed by the operator" : null;
        if (end == null && term) {
            long first = takeDate(p);
            for (StubServer.Request earlier : s.received(r.path)) {
                Map<String, String> e = earlier.params();
                if (seq.equals(e.get("SVC_SEQ")) && check(e, true, true) == null) first = Math.min(first, takeDate(e));
            }
            long minutes = (takeDate(p) - first) / 60000;
            if (minutes >= Long.parseLong(p.get("CLOSE_TERM"))) end = "ended after " + minutes + " minutes";
        }
        JSONObject result = AppServer.result(end == null ? "0" : "-1", end == null ? "OK" : end);
        if (r.path.equals(SAFE)) result.getJSONObject("result").put("NEAR_YN", end == null ? "N" : "Y");
        return StubServer.Response.json(result.toString());
    }

    /** What is wrong with a report's fields, or null. */
    static String check(Map<String, String> p, boolean term, boolean beacon) {
        for (String key : new String[]{"USR_UKEY", "MOBILE_NO", "SVC_SEQ"}) {
            if (p.getOrDefault(key, "").isEmpty()) return key + " missing";
        }
        try {
            if (Math.abs(Double.parseDouble(p.get("WGSX_PT"))) > 90 || Math.abs(Double.parseDouble(p.get("WGSY_PT"))) > 180) {
                return "WGSX_PT/WGSY_PT out of range";
            }
            Double.parseDouble(p.get("MOVE_SPEED"));
            Double.parseDouble(p.get("MOVE_DIR"));
            takeDate(p);
            if (term && Long.parseLong(p.get("CLOSE_TERM")) < 0) return "CLOSE_TERM negative";
            String info = p.getOrDefault("BEACON_INFO", "");
            if (beacon && !info.isEmpty()) new JSONObject(info);
        } catch (Exception e) {
            return "bad field: " + e.getMessage();
        }
        if (!p.containsKey("AREA_ID") || !p.containsKey("BF_AREA_ID")) return "AREA_ID missing";
        if (!"G".equals(p.get("GPS_GATHER")) && !"N".equals(p.get("GPS_GATHER"))) return "GPS_GATHER not G or N";
        return null;
    }

    static long takeDate(Map<String, String> p) throws java.text.ParseException {
        String date = p.get("TAKE_DATE");
        if (date == null || !date.matches("\\d{14}")) throw new java.text.ParseException("TAKE_DATE " + date, 0);
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setLenient(false);
        return f.parse(date).getTime();
    }
}
