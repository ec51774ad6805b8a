// Stand-in for the host's HTTP request description, sent by SyMUtil.executeDMHttpRequest.
package com.me.devicemanagement.framework.server.httpclient;

import java.util.LinkedHashMap;
import java.util.Map;

public class DMHttpRequest {

    public String url;

    // GET unless set.
    public String method = "GET";

    public Map<String, String> headers = new LinkedHashMap<>();

    // Form fields: the query string of a GET, else an application/x-www-form-urlencoded body.
    public Map<String, String> parameters = new LinkedHashMap<>();

    // A raw request body; when set it is sent instead of the parameters.
    public byte[] data;
}
