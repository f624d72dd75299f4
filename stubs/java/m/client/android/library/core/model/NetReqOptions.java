/*
 * Stand-in for the hybrid framework's NetReqOptions (m.client.android.library.core), which is not
 * served by any registry: the options of one data request, as the page gives them.
 */
package m.client.android.library.core.model;

public class NetReqOptions {
    /** Shows a progress dialog while the request runs; indicatorMsg is its text (blank: a bare spinner). */
    public boolean indicator = false;
    public String indicatorMsg = "";
    public boolean cancelable = false;
    /** Marks the request as a dummy one for the server (service_code "dummy"). */
    public boolean dummy = false;
    /** Marks the data as encrypted for the server (user_data_enc "y"). */
    public boolean encrypt = false;
    /** A URL to send the request to instead of the server's. */
    public String retargetUrl = null;
    /** The server in the framework's server list; null for the default one. */
    public String targetServerName = null;
    public String trCode = null;
    /** The page's own data (JSON text), e.g. the action and service_id of the request's head. */
    public String userData = null;
}
