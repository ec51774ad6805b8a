/*
 * A response-only view of one OAuthTokens row: it has setters and no getters, and Jackson
 * serializes it through the annotated fields. NON_NULL drops columns that are null, such as a
 * missing scope.
 */
package com.me.idps.core.oauth.model.meta;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One stored OAuth token of a domain, without its value.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OAuthTokenModel {

  @JsonProperty("oauth_token_id")
  private Long oauthTokenId;

  @JsonProperty("domain_id")
  private Long domainId;

  /**
   * 1 refresh token, 2 access token.
   */
  @JsonProperty("token_type")
  private Integer tokenType;

  /**
   * Copied unchanged from the EXPIRES_AT column, with no conversion.
   */
  @JsonProperty("expires_at")
  private Long expiresAt;

  @JsonProperty("scope")
  private String scope;

  public void setOauthTokenId(Long oauthTokenId) {
    this.oauthTokenId = oauthTokenId;
  }

  public void setDomainId(Long domainId) {
    this.domainId = domainId;
  }

  public void setTokenType(Integer tokenType) {
    this.tokenType = tokenType;
  }

  public void setExpiresAt(Long expiresAt) {
    this.expiresAt = expiresAt;
  }

  public void setScope(String scope) {
    this.scope = scope;
  }
}
