// Stand-in for the host's Jersey helper: binds query parameters to a model class with Jackson.
package com.me.dmj.core.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriInfo;

public final class JerseyUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);

    private JerseyUtil() {
    }

    // A parameter given once binds as a single value, one given several times as a list; unknown ones are ignored.
    public static Object extractQueryParams(UriInfo uriInfo, Class<?> modelClass) {
        Map<String, Object> params = new HashMap<>();
        for (Map.Entry<String, List<String>> param : uriInfo.getQueryParameters().entrySet()) {
            List<String> values = param.getValue();
            params.put(param.getKey(), values.size() == 1 ? values.get(0) : values);
        }
        return MAPPER.convertValue(params, modelClass);
    }
}
