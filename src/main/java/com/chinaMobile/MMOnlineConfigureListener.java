/*
 * Receives the whole fetched parameter object at once, key for key, as
 * onlineConfigIsStoredAndHandedToTheListener checks, while single values can still be read later
 * through getConfigParams.
 */
package com.chinaMobile;

import org.json.JSONObject;

// Told of the online parameters that updateOnlineConfig has just fetched.
public interface MMOnlineConfigureListener {
    void onDataReceive(JSONObject params);
}
