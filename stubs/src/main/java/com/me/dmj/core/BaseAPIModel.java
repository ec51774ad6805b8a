// Stand-in for the host's base API model: the customer and signed-in user of the request.
package com.me.dmj.core;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Cookie;

public class BaseAPIModel {

    @JsonIgnore
    private Long customerId;

    @JsonIgnore
    private Long userId;

    // Customer: request property X-Customer, else the X-Customer header, else the dc_customerid cookie, else the session's.
    public void setCustomerUserDetails(ContainerRequestContext requestContext) {
        Credential credential = AuthUtil.getUserCredential();
        Object customer = requestContext.getProperty("X-Customer");
        if (customer == null) {
            customer = requestContext.getHeaderString("X-Customer");
        }
        if (customer == null) {
            Cookie cookie = requestContext.getCookies().get("dc_customerid");
            customer = cookie == null ? null : cookie.getValue();
        }
        if (customer == null && credential != null) {
            customer = credential.getCustomerId();
        }
        customerId = toLong(customer);
        userId = credential == null ? null : credential.getUserId();
    }

    private static Long toLong(Object value) {
        String text = value == null ? "" : String.valueOf(value).trim();
        return text.matches("-?\\d{1,18}") ? Long.valueOf(text) : null;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public Long getUserId() {
        return userId;
    }

    // True when the request carries a signed-in user and a customer.
    public boolean selfValidate() {
        return userId != null && customerId != null;
    }
}
