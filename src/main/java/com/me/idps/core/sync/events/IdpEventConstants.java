package com.me.idps.core.sync.events;

/**
 * Events handed to the product implementations by DirectoryProductOpsHandler.invokeProductImpl.
 * The serialized models store these by constant, so new ones are only appended.
 */
public enum IdpEventConstants {
    FEATURE_PARAMS,
    GET_FEATURE_VALUE_FROM_PRODUCT_RESOURCE,
    APPROVE_DOMAIN_DELETION,
    GET_OAUTH_REINTEG_PURPOSES,
    GET_AUTO_VA_DISABLED_TABLES,
    GET_OAUTH_STATE,
    CUSTOM_HANDLING,
    USER_DELETED,
    USER_DIR_DISABLED,
    USER_ACTIVATED,
    POST_SYNC_OPS,
    GET_ME_TRACKING_KEYS,
    ME_TRACKING
}
