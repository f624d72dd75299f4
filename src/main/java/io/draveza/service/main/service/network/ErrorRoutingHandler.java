package io.draveza.service.main.service.network;

import io.draveza.service.main.http.BaseResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

// Routes every error-like response to onFailure(int, Header[], String, Throwable).
public class ErrorRoutingHandler extends BaseResponseHandler {

    /**
     * Every subclass gets retries enabled on the base handler.
     */
    public ErrorRoutingHandler() {
        super();
        setRetryEnabled(true);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

    }

    /**
     * A JSON array in a success reply is treated as an error and routed to onFailure.
     */
    @Override
    public final void onSuccess(int statusCode, Header[] headers, JSONArray errorResponse) {
        onFailure(statusCode, headers, errorResponse.toString(), new Exception("error responsed"));
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, String response){
        onFailure(statusCode, headers, response, new Exception("error responsed"));
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable){}

    @Override
    public final void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        // A null body becomes "", so subclasses always get a non-null string here.
        onFailure(statusCode, headers, errorResponse != null ? errorResponse.toString() : "", throwable);
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        onFailure(statusCode, headers, errorResponse != null ? errorResponse.toString() : "", throwable);
    }
}
