// Stand-in for the host's AD user sync settings; the module only asks whether they are set.
package com.me.ems.framework.uac.aduserprovision.model;

public class ADUserSyncSettings {
}
