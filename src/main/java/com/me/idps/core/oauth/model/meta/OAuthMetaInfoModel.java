/*
 * Bound by Jackson from the POST body and also used for the GET and POST responses. NON_NULL drops
 * unset fields, such as domain_id for a client not tied to a domain. Unknown request fields are
 * ignored rather than rejected.
 */
package com.me.idps.core.oauth.model.meta;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One OAuth client registered for a domain type (OauthMetadata with its OAuthMetaPurposeRel). The
 * secret is only ever read from a request, never written to a response.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuthMetaInfoModel {

  /**
   * Set only by the server. With no getter, it is still serialized because of the annotated field.
   */
  @JsonProperty("oauth_metadata_id")
  private Long oauthMetadataId;

  @JsonProperty("domain_type")
  private Integer domainType;

  @JsonProperty("domain_id")
  private Long domainId;

  @JsonProperty("client_id")
  private String clientId;

  /**
   * WRITE_ONLY lets Jackson read the secret from requests but never write it out, so echoing a
   * request model is harmless for this field.
   */
  @JsonProperty(value = "client_secret", access = JsonProperty.Access.WRITE_ONLY)
  private String clientSecret;

  public void setOauthMetadataId(Long oauthMetadataId) {
    this.oauthMetadataId = oauthMetadataId;
  }

  public Integer getDomainType() {
    return domainType;
  }

  public void setDomainType(Integer domainType) {
    this.domainType = domainType;
  }

  public Long getDomainId() {
    return domainId;
  }

  public void setDomainId(Long domainId) {
    this.domainId = domainId;
  }

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }
}
