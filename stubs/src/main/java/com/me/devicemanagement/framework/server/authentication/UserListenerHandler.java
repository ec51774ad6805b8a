// Stand-in for the host's console-user hub: keeps the user listeners and tells them of added and deleted logins.
package com.me.devicemanagement.framework.server.authentication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class UserListenerHandler {

    private static final Logger LOGGER = Logger.getLogger(UserListenerHandler.class.getName());
    private static final UserListenerHandler INSTANCE = new UserListenerHandler();
    private final List<UserListener> listeners = new CopyOnWriteArrayList<>();

    private UserListenerHandler() {
    }

    public static UserListenerHandler getInstance() {
        return INSTANCE;
    }

    public void addUserListener(UserListener listener) {
        listeners.add(listener);
    }

    public void userAdded(Long loginId) {
        fire(listener -> listener.userAdded(loginId));
    }

    public void userDeleted(Long loginId) {
        fire(listener -> listener.userDeleted(loginId));
    }

    private void fire(Consumer<UserListener> call) {
        for (UserListener listener : listeners) {
            try {
                call.accept(listener);
            } catch (RuntimeException e) {
                LOGGER.log(Level.SEVERE, "user listener " + listener + " failed", e);
            }
        }
    }
}
