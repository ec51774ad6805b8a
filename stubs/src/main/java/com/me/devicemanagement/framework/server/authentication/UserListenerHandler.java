// Stand-in for the host's console-user hub: keeps the user listeners and tells them of added, changed and deleted logins.
package com.me.devicemanagement.framework.server.authentication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UserListenerHandler {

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
        for (UserListener listener : listeners) {
            listener.userAdded(loginId);
        }
    }

    public void userModified(Long loginId) {
        for (UserListener listener : listeners) {
            listener.userModified(loginId);
        }
    }

    public void userDeleted(Long loginId) {
        for (UserListener listener : listeners) {
            listener.userDeleted(loginId);
        }
    }
}
