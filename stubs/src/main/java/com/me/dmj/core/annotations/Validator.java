// Stand-in for the host's resource-method annotation that names the authorizer the request filter runs.
package com.me.dmj.core.annotations;

import com.me.dmj.core.IdAuthorizer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Validator {

    String pathParam();

    Class<? extends IdAuthorizer> authorizerClass();
}
