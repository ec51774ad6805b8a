/*
 * Names the single provider key under which IDP controllers are grouped.
 */
package com.me.idps.core;

import com.me.ems.framework.common.core.JerseyControllerLoader;

public enum IdpProvider implements JerseyControllerLoader.Provider {
    IDPAPI;
}
