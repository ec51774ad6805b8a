package com.me.idps.core.oauth.model;

import com.me.dmj.core.BaseAPIModel;

/**
 * Query parameters of the OAuth integration endpoints; only the request's customer and user are
 * read.
 */
public class OauthIntegModel extends BaseAPIModel {
}
