/*
 * Holds an ordered list of OAuthLoginModel entries. It renders them once, at build time, as a JSON
 * array, and toString returns the pretty-printed text of that array. Instances come only from
 * Builder.
 */
package com.me.idps.op.oauth.model.login;

import com.me.idps.core.util.IdpsUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class OAuthLoginListModel {
  private List<OAuthLoginModel> oAuthLoginModels;
  private String toStringStr;
  private JSONArray toStringJson;
  
  private OAuthLoginListModel()  {  }

  /**
   * Each entry's toJson goes into the array in list order, so toString shows the list as it stood
   * when build ran.
   */
  private OAuthLoginListModel(List<OAuthLoginModel> oAuthLoginModels) {
    this.toStringJson = new JSONArray();
    this.oAuthLoginModels = oAuthLoginModels;
    for( OAuthLoginModel olm : oAuthLoginModels) {
      this.toStringJson.put(olm.toJson());
    }
    this.toStringStr = IdpsUtil.getPrettyJSON(toStringJson);
  }
  
  public List<OAuthLoginModel> getoAuthLoginModels() {
    return oAuthLoginModels;
  }

  public static Builder newBuilder() {
    return new Builder(null);
  }

  public Builder toBuilder() {
    // Passes this instance's own list, not a copy, so entries added through the new builder also
    // appear in getoAuthLoginModels but not in toString.
    return new Builder(oAuthLoginModels);
  }

  public static final class Builder {
    private List<OAuthLoginModel> oAuthLoginModels;

    private Builder(List<OAuthLoginModel> oAuthLoginModels) {
      if (oAuthLoginModels != null) {
        this.oAuthLoginModels = oAuthLoginModels;
      } else {
        this.oAuthLoginModels = new ArrayList<>();
      }
    }

    public Builder addOauthLoginDetails(OAuthLoginModel oAuthLoginModel) {
      this.oAuthLoginModels.add(oAuthLoginModel);
      return this;
    }
    
    public OAuthLoginListModel build() {  
      return new OAuthLoginListModel(oAuthLoginModels);
    }
  }

  @Override
  public String toString() {
    return this.toStringStr;
  }
}
