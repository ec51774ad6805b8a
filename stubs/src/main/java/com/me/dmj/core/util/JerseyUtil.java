// Stand-in for the host's Jersey helper: binds query parameters to a model class with Jackson.
package com.me.dmj.core.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.UriInfo;

public final class JerseyUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JerseyUtil() {
    }

    // Each parameter's first value binds to the model's property of that name; unknown ones are ignored.
    public static Object extractQueryParams(UriInfo uriInfo, Class<?> modelClass) {
        Map<String, String> params = new HashMap<>();
        uriInfo.getQueryParameters().forEach((name, values) -> params.put(name, values.get(0)));
        return MAPPER.convertValue(params, modelClass);
    }
}
