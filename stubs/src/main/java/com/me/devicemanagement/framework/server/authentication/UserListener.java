// Stand-in for the host's console-user listener type.
package com.me.devicemanagement.framework.server.authentication;

public interface UserListener {

    default void userAdded(Long loginId) {
    }

    default void userDeleted(Long loginId) {
    }
}
