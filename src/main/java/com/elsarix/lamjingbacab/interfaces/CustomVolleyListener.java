/*
 * Callbacks for a network request: parsed JSON on success, error text on failure.
 */
package com.elsarix.lamjingbacab.interfaces;

import org.json.JSONException;
import org.json.JSONObject;

public interface CustomVolleyListener {
    void onCompleteExecution(JSONObject responseObject) throws JSONException;
    void onVolleyError(String errorVal);
}
