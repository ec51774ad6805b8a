// Stand-in for the host's security request wrapper: the client's address and User-Agent over the real request.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

    public SecurityRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    public String getRemoteUserIPAddr() {
        return getRemoteAddr();
    }

    public UserAgent getUserAgent() {
        return new UserAgent(getHeader("User-Agent"));
    }
}
