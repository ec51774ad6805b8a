// Stand-in for the host's utility API: the host's shared JAX-RS classes.
package com.me.dmj.core.util;

import java.util.Set;

public interface DmjUtilApi {

    Set<Class<?>> getDmjJerseyControllers();
}
