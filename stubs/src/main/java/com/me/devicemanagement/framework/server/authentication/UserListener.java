// Stand-in for the host's console-user listener type.
package com.me.devicemanagement.framework.server.authentication;

public interface UserListener {

    void userAdded(Long loginId);

    void userModified(Long loginId);

    void userDeleted(Long loginId);
}
