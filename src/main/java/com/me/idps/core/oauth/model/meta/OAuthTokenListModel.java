/*
 * Mutable wrapper for a list of OAuthTokenModel entries; null until set, and the setter keeps the
 * given reference.
 */
package com.me.idps.core.oauth.model.meta;

import java.util.List;

public class OAuthTokenListModel {

  private List<OAuthTokenModel> oauthTokens;

  public List<OAuthTokenModel> getOauthTokens() {
    return this.oauthTokens;
  }

  public void setOauthTokens(List<OAuthTokenModel> oauthTokens) {
    this.oauthTokens = oauthTokens;
  }
}
