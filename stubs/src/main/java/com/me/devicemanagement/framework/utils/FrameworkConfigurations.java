// Stand-in for the host's framework configuration: the JSON text of the setting host.frameworkConfigurations, or null.
package com.me.devicemanagement.framework.utils;

import org.json.JSONObject;

public final class FrameworkConfigurations {

    private FrameworkConfigurations() {
    }

    public static JSONObject getFrameworkConfigurations() {
        String json = System.getProperty("host.frameworkConfigurations");
        return json == null ? null : new JSONObject(json);
    }
}
