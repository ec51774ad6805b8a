// Stand-in for the host's registrar contract: the host instantiates a registrar by name and calls register().
package com.me.dmj.core.factory;

public interface DmFactoryRegApi {

    void register();
}
