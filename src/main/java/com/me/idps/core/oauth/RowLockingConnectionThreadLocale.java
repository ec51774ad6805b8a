package com.me.idps.core.oauth;

/**
 * The connection holding the row lock of the OAuth validation running on this thread, so that
 * updates made during it join the same transaction.
 */
public final class RowLockingConnectionThreadLocale {

    private static final ThreadLocal<Object> CONNECTION_TL = new ThreadLocal<>();

    private RowLockingConnectionThreadLocale() {
    }

    public static Object getConnectionTl() {
        return CONNECTION_TL.get();
    }

    public static void setConnectionTl(Object connection) {
        CONNECTION_TL.set(connection);
    }

    public static void clearConnectionTl() {
        CONNECTION_TL.remove();
    }
}
