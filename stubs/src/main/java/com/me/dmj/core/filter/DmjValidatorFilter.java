// Stand-in for the host's REST request filter: request context from the session, login check and @Validator authorizers.
package com.me.dmj.core.filter;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PAM;
import com.adventnet.authentication.util.AuthUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.dmj.core.BaseAPIModel;
import com.me.dmj.core.IdAuthorizer;
import com.me.dmj.core.annotations.Validator;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjCoreErr;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Priority;
import javax.annotation.security.PermitAll;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;

@Priority(Priorities.AUTHENTICATION)
public class DmjValidatorFilter implements ContainerRequestFilter, ContainerResponseFilter {

    private static final Logger LOGGER = Logger.getLogger(DmjValidatorFilter.class.getName());

    @Context
    private ResourceInfo resourceInfo;

    @Context
    private HttpServletRequest servletRequest;

    @Override
    public void filter(ContainerRequestContext requestContext) {
        HttpSession session = servletRequest.getSession(false);
        Credential credential = null;
        // A session that the module's OAuth sign-in completed names its user and domain before j_security_check gives it a host user.
        if (session != null && session.getAttribute("j_username") != null) {
            credential = new Credential((Long) session.getAttribute("LOGIN_ID"), (Long) session.getAttribute("USER_ID"),
                    (String) session.getAttribute(PAM.DOMAINNAME), (Long) session.getAttribute("CUSTOMER_ID"));
        }
        AuthUtil.setUserCredential(credential);
        BaseAPIModel caller = new BaseAPIModel();
        caller.setCustomerUserDetails(requestContext);
        String customerIdStr = caller.getCustomerId() == null ? null : String.valueOf(caller.getCustomerId());
        CustomerInfoThreadLocal.setCustomerId(customerIdStr);

        Method method = resourceInfo.getResourceMethod();
        if (method == null) {
            return;
        }
        if ((credential == null || credential.getUserId() == null) && !method.isAnnotationPresent(PermitAll.class) && !resourceInfo.getResourceClass().isAnnotationPresent(PermitAll.class)) {
            throw new DmjAPIException(DmjCoreErr.getInstance().unauthenticated);
        }
        Validator validator = method.getAnnotation(Validator.class);
        if (validator != null) {
            authorize(requestContext, validator, customerIdStr, caller.getUserId());
            // The customer the authorizer resolved is the request's customer from here on.
            Object authorizedCustomer = requestContext.getProperty("X-Customer");
            if (authorizedCustomer != null) {
                CustomerInfoThreadLocal.setCustomerId(String.valueOf(authorizedCustomer));
            }
        }
    }

    private static void authorize(ContainerRequestContext requestContext, Validator validator, String customerIdStr, Long userId) {
        MultivaluedMap<String, String> pathParameters = requestContext.getUriInfo().getPathParameters();
        try {
            IdAuthorizer authorizer = validator.authorizerClass().getDeclaredConstructor().newInstance();
            if ("ALL".equals(validator.pathParam())) {
                Map<String, Object> authorized = authorizer.authorize(customerIdStr, userId, requestContext.getUriInfo().getPath(), pathParameters);
                if (authorized != null) {
                    authorized.forEach(requestContext::setProperty);
                }
            } else {
                List<String> ids = pathParameters.get(validator.pathParam());
                authorizer.authorize(customerIdStr, userId, validator.pathParam(), ids == null ? new ArrayList<>() : new ArrayList<Object>(ids));
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "authorizer " + validator.authorizerClass().getName() + " failed", e);
            throw new DmjAPIException(DmjCoreErr.getInstance().internalServerError);
        }
    }

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        AuthUtil.setUserCredential(null);
        CustomerInfoThreadLocal.clear();
    }
}
