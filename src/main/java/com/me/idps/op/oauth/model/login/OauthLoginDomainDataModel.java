/*
 * Pairs a domain name with its OAuth login URL and caches both, when built, as a JSON object and
 * its text, so toJson and toString return values fixed at construction. Builder setters can be
 * called in any order, and build always returns a new instance, even when both fields are null.
 */
package com.me.idps.op.oauth.model.login;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.JSONObject;

public final class OauthLoginDomainDataModel {
  @JsonProperty("domainName")
  private String domainName;
  @JsonProperty("oauthLoginUrl")
  private String oauthLoginUrl;
  private String toStringStr;
  private JSONObject toStringJson;

  public String getDomainName() {
    return this.domainName;
  }

  public String getOauthLoginUrl() {
    return this.oauthLoginUrl;
  }

  private OauthLoginDomainDataModel() {
    // NO OP
  }

  private OauthLoginDomainDataModel(String domainName, String oauthLoginUrl) {
    this.domainName = domainName;
    this.oauthLoginUrl = oauthLoginUrl;
    this.toStringJson = new JSONObject();
    // JSONObject.put with a null value removes the key, so a null domainName or oauthLoginUrl is
    // simply absent from the JSON.
    this.toStringJson.put("domainName", domainName);
    this.toStringJson.put("oauthLoginUrl", oauthLoginUrl);
    // Unlike the pretty-printed text of OAuthLoginModel and OAuthLoginListModel, this is the
    // single-line form.
    this.toStringStr = this.toStringJson.toString();
  }

  public static Builder newBuilder() {
    return new Builder(null, null);
  }

  public Builder toBuilder() {
    return new Builder(domainName, oauthLoginUrl);
  }

  public static final class Builder {
    private String domainName;
    private String oauthLoginUrl;

    private Builder(String domainName, String oauthLoginUrl) {
      this.domainName = domainName;
      this.oauthLoginUrl = oauthLoginUrl;
    }

    public Builder setDomainName(String domainName) {
      this.domainName = domainName;
      return this;
    }

    public Builder setOauthLoginUrl(String oauthLoginUrl) {
      this.oauthLoginUrl = oauthLoginUrl;
      return this;
    }

    public OauthLoginDomainDataModel build() {
      return new OauthLoginDomainDataModel(this.domainName, this.oauthLoginUrl);
    }
  }

  public JSONObject toJson() {
    return this.toStringJson;
  }

  @Override
  public String toString() {
    return this.toStringStr;
  }
}
