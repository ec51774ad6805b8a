/*
 * Hands JAX-RS, as the application's resource classes, whatever controllers the loader holds under
 * the IDPAPI provider key.
 */
package com.me.idps.core;

import com.me.ems.framework.common.core.JerseyControllerLoader;

import java.util.Set;

import javax.ws.rs.core.Application;

public final class IdpApplicationLoader extends Application {

    public Set<Class<?>> getClasses() {
        return JerseyControllerLoader.getInstance()
            .getAllControllersForProvider(IdpProvider.IDPAPI);
    }

}
