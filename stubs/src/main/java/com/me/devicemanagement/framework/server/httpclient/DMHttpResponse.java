// Stand-in for the host's HTTP response, filled by SyMUtil.executeDMHttpRequest.
package com.me.devicemanagement.framework.server.httpclient;

import java.util.LinkedHashMap;
import java.util.Map;

public class DMHttpResponse {

    public int status;

    public String responseBodyAsString;

    public Map<String, String> responseHeaders = new LinkedHashMap<>();
}
