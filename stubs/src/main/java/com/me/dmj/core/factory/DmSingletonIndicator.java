// Stand-in for the host's singleton marker: classes handed out once through DmFactoryProvider.
package com.me.dmj.core.factory;

public interface DmSingletonIndicator {
}
