// Stand-in for the host's utility API implementation: the request filter, the error mapper and Jackson JSON.
package com.me.dmj.core.util;

import com.me.dmj.core.error.DmjAPIExceptionMapper;
import com.me.dmj.core.filter.DmjValidatorFilter;
import org.glassfish.jersey.jackson.JacksonFeature;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class DmjUtilApiImpl implements DmjUtilApi {

    @Override
    public Set<Class<?>> getDmjJerseyControllers() {
        return new HashSet<>(Arrays.asList(DmjValidatorFilter.class, DmjAPIExceptionMapper.class, JacksonFeature.class));
    }
}
