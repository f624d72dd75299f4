/*
 * Stand-in for the hybrid framework's DataHandler (m.client.android.library.core), which is not
 * served by any registry: the data of a request, the page's JSON text.
 */
package m.client.android.library.core.common;

public class DataHandler {
    private final String json;

    public DataHandler(String json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return json;
    }
}
