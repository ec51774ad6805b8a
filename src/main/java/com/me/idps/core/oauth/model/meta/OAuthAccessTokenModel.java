/*
 * Immutable holder for an access token string and a nullable expiry, built only through its
 * Builder. newBuilder starts from null defaults, and toBuilder copies an existing instance so a
 * changed copy can be made without touching the original. The two fields carry ByteSerial ids 1
 * and 2.
 */
package com.me.idps.core.oauth.model.meta;

import com.me.dmj.core.serialize.ByteAble;
import com.me.dmj.core.serialize.ByteSerial;

public class OAuthAccessTokenModel implements ByteAble {

  @ByteSerial(id = 1)
  private final String tokenValue;
  @ByteSerial(id = 2)
  private final Long expiresAt;

  /**
   * Produces an instance with both fields null by passing a fresh default Builder.
   */
  private OAuthAccessTokenModel() {
    this(newBuilder());
  }

  private OAuthAccessTokenModel(Builder builder) {
    this.tokenValue = builder.tokenValue;
    this.expiresAt = builder.expiresAt;
  }

  public static Builder newBuilder() {
    return new Builder(null);
  }

  public Builder toBuilder() {
    return new Builder(this);
  }

  public static class Builder {

    private String tokenValue;
    private Long expiresAt;

    private Builder(OAuthAccessTokenModel oAuthAccessTokenModel) {
      final boolean isNull = oAuthAccessTokenModel == null;
      // A null source means a new builder, so both fields fall back to the defaults, which are
      // null.
      this.tokenValue = !isNull ? oAuthAccessTokenModel.getAccessToken() : getDefaultAccessToken();
      this.expiresAt = !isNull ? oAuthAccessTokenModel.getExpiresAt() : getDefaultExpiresAt();
    }

    public Builder setTokenValue(String tokenValue) {
      this.tokenValue = tokenValue;
      return this;
    }

    public Builder setExpiresAt(Long expiresAt) {
      this.expiresAt = expiresAt;
      return this;
    }

    public OAuthAccessTokenModel build() {
      return new OAuthAccessTokenModel(this);
    }
  }

  public String getAccessToken() {
    return tokenValue;
  }

  public Long getExpiresAt() {
    return expiresAt;
  }

  private static String getDefaultAccessToken() {
    return null;
  }

  private static Long getDefaultExpiresAt() {
    return null;
  }
}
