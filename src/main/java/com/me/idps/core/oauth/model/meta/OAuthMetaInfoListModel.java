/*
 * Mutable wrapper around a list of OAuthMetaInfoModel entries; the list starts null and the setter
 * stores the caller's reference.
 */
package com.me.idps.core.oauth.model.meta;

import java.util.List;

public class OAuthMetaInfoListModel {

  private List<OAuthMetaInfoModel> oauthMetaInfos;

  public List<OAuthMetaInfoModel> getOauthMetaInfos() {
    return this.oauthMetaInfos;
  }

  public void setOauthMetaInfos(List<OAuthMetaInfoModel> oauthMetaInfos) {
    this.oauthMetaInfos = oauthMetaInfos;
  }
}
