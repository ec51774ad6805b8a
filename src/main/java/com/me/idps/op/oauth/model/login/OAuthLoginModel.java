/*
 * Describes one domain type with its list of per-domain login entries. Builder assembles it, and
 * the constructor freezes it into a JSON object and that object's pretty-printed text. toJson and
 * toString return these cached values rather than recomputing them, and OAuthLoginListModel reads
 * the object through toJson when building its array.
 */
package com.me.idps.op.oauth.model.login;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.me.idps.core.util.IdpsUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OAuthLoginModel {
  @JsonProperty("domainType")
  private Integer domainType;
  @JsonProperty("domainData")
  private List<OauthLoginDomainDataModel> domainData;
  private String toStringStr;
  private JSONObject toStringJson;

  public Integer getDomainType() {
    return domainType;
  }

  public List<OauthLoginDomainDataModel> getDomainData() {
    return domainData;
  }

  /**
   * Leaves the cached JSON and text unset, so toJson and toString return null on an instance made
   * this way.
   */
  private OAuthLoginModel() {
    this.domainType = null;
    this.domainData = null;
  }

  private OAuthLoginModel(Integer domainType, List<OauthLoginDomainDataModel> domainData) {
    this.domainType = domainType;
    this.domainData = domainData;
    this.toStringJson = new JSONObject();
    // putOpt skips the key when domainType is null, so a model without a type serialises as just
    // its domainData array.
    this.toStringJson.putOpt("domainType", domainType);
    if (domainData != null && !domainData.isEmpty()) {
      JSONArray domainDataAr = new JSONArray();
      for (OauthLoginDomainDataModel olddm : domainData) {
        // Null entries are dropped from the JSON but stay in the list that getDomainData returns.
        if (olddm != null) {
          domainDataAr.put(olddm.toJson());
        }
      }
      this.toStringJson.put("domainData", domainDataAr);
    }
    this.toStringStr = IdpsUtil.getPrettyJSON(toStringJson);
  }

  public static Builder newBuilder() {
    return new Builder(null, null);
  }

  public Builder toBuilder() {
    return new Builder(domainType, domainData);
  }

  public static final class Builder {
    private Integer domainType;
    private List<OauthLoginDomainDataModel> domainData;

    private Builder(Integer domainType, List<OauthLoginDomainDataModel> domainData) {
      this.domainType = domainType;
      if (domainData != null) {
        this.domainData = domainData;
      } else {
        this.domainData = new ArrayList<>();
      }
    }

    public Builder setDomainType(Integer domainType) {
      this.domainType = domainType;
      return this;
    }

    public Builder addDomainData(OauthLoginDomainDataModel domainData) {
      this.domainData.add(domainData);
      return this;
    }

    public OAuthLoginModel build() {
      // An empty list yields null instead of a model; for example,
      // newBuilder().setDomainType(1).build() returns null, so a domain type with no entries
      // produces no model.
      if(this.domainData != null && this.domainData.size() > 0) {
        return new OAuthLoginModel(this.domainType, this.domainData);
      }
      return null;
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
