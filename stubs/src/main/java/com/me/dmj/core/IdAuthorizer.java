// Stand-in for the host's authorizer type run by the @Validator request filter.
package com.me.dmj.core;

import java.util.HashMap;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

public interface IdAuthorizer {

    // For @Validator(pathParam = "ALL"): every entry of the returned map becomes a request property.
    HashMap<String, Object> authorize(String customerIDstr, Long userID, String path, MultivaluedMap<String, String> pathParameters) throws Exception;

    // For a named path parameter: its values.
    void authorize(String customerIDstr, Long userID, String pathParam, List<Object> idList);
}
