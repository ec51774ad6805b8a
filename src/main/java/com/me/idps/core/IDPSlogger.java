/*
 * Holds the java.util.logging loggers the module writes to, one static constant per area, all
 * named under the idps prefix. The private constructor keeps the class from being instantiated.
 */
package com.me.idps.core;

import java.util.logging.Logger;

/**
 * The module's loggers, one per area.
 */
public final class IDPSlogger {

    /**
     * Logger.getLogger gives back the same logger for the same name, so other code that asks for
     * these names shares their configuration.
     */
    public static final Logger OAUTH = Logger.getLogger("idps.oauth");
    public static final Logger ERR = Logger.getLogger("idps.err");
    public static final Logger ASYNCH = Logger.getLogger("idps.asynch");
    public static final Logger SYNC = Logger.getLogger("idps.sync");
    public static final Logger SOM = Logger.getLogger("idps.som");
    public static final Logger DBO = Logger.getLogger("idps.dbo");
    public static final Logger AUDIT = Logger.getLogger("idps.audit");
    public static final Logger QUEUE = Logger.getLogger("idps.queue");

    private IDPSlogger() {
    }
}
