// Stand-in for the host's JAX-RS mapper: answers a DmjAPIException with its status and a JSON error body.
package com.me.dmj.core.error;

import org.json.JSONObject;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class DmjAPIExceptionMapper implements ExceptionMapper<DmjAPIException> {

    @Override
    public Response toResponse(DmjAPIException exception) {
        DmjApiError error = exception.getDmjApiError();
        JSONObject body = new JSONObject();
        body.put("error_code", error.getErrorCode());
        body.put("error_description", exception.getLocalizedErrorString());
        if (error.getErrorResolution() != null) {
            body.put("resolution", error.getErrorResolution());
        }
        return Response.status(error.getHttpStatus()).type(MediaType.APPLICATION_JSON_TYPE).entity(body.toString()).build();
    }
}
