/*
 * Stand-in for the hybrid framework's HttpPacketManager (m.client.android.library.core), which is
 * not served by any registry: what the framework keeps of each data request in flight (its trCode,
 * options, the page's callback, the caller and the progress dialog), under the packet's number.
 */
package m.client.android.library.core.networks.http;

import android.app.ProgressDialog;

import java.util.HashMap;
import java.util.Map;

import m.client.android.library.core.model.NetReqOptions;

public class HttpPacketManager {
    private static final HttpPacketManager instance = new HttpPacketManager();

    private static final class Packet {
        String trCode;
        NetReqOptions options;
        String callback;
        ProgressDialog dialog;
        Object caller;
    }

    private final Map<Integer, Packet> packets = new HashMap<>();
    private int lastSeq = 0;

    public static HttpPacketManager getInstance() {
        return instance;
    }

    /** Keeps a new packet and gives its number (1, 2, ...). */
    public synchronized int putPacketInfo(String trCode, NetReqOptions options, String callback, ProgressDialog dialog, Object caller) {
        Packet p = new Packet();
        p.trCode = trCode;
        p.options = options;
        p.callback = callback;
        p.dialog = dialog;
        p.caller = caller;
        packets.put(++lastSeq, p);
        return lastSeq;
    }

    private Packet get(int seq) {
        Packet p = packets.get(seq);
        return p == null ? new Packet() : p;
    }

    public synchronized String getTrCode(int seq) {
        return get(seq).trCode;
    }

    public synchronized Object getCallerObject(int seq) {
        return get(seq).caller;
    }

    public synchronized String getCallBackFunctionName(int seq) {
        return get(seq).callback;
    }

    public synchronized NetReqOptions getNetworkOptions(int seq) {
        return get(seq).options;
    }

    public synchronized void removeProgressDialog(int seq) {
        Packet p = get(seq);
        if (p.dialog != null) p.dialog.dismiss();
        p.dialog = null;
    }

    public synchronized void removeAllProgressDialog() {
        for (int seq : packets.keySet()) removeProgressDialog(seq);
    }

    public synchronized void removePacketInfo(int seq) {
        packets.remove(seq);
    }

    public synchronized void clearAllPacketInfo() {
        removeAllProgressDialog();
        packets.clear();
    }
}
