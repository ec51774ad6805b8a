/*
 * Defines one kind of OAuth flow, keyed by a purpose byte, which supplies its redirect URI,
 * scopes, expiry window and authorization-code handling, along with shared default behaviour. get
 * resolves a purpose through OauthUtil, and getImpl maps a purpose to the class that implements
 * it. State validation is handed to OauthStateGenerator. processState stamps a JSON key built from
 * the state id and staging time onto the builder before building. validateIRauthUrlDuration
 * decides from the domain count, sync fetch status and elapsed time whether an authorization URL
 * is still usable, and it may mark the stored row expired.
 */
package com.me.idps.core.oauth;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjApiError;
import com.me.dmj.core.error.DmjCoreErr;
import com.me.dmj.core.serialize.ByteAble;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.oauth.model.State;
import com.me.idps.core.util.DirectoryQueryutil;
import com.me.idps.core.util.IdpsUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

public interface OauthState extends ByteAble {
  byte getPurpose();

  String getRedirectUri();

  String getScopes(int domainType);

  /**
   * @return duration in seconds, in which the authorization grant or state is
   *         valid
   */

  int getExpiryDurationInSeconds();

  /**
   * Only purpose and expiry are serialized, so the redirect URI and scopes do not appear in the
   * JSON form.
   */
  @Override
  default JSONObject toJson() {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("purpose", getPurpose());
    jsonObject.put("expiryDurationInSeconds", getExpiryDurationInSeconds());
	return jsonObject;
  }

  default boolean validateIRauthUrlDuration(final Long oauthInternalAuthGenId, int dmDomainSize, int syncFetchStatus, long diff) throws Exception {
          IDPSlogger.OAUTH.log(Level.INFO, "validateIRauthUrlDuration oauthInternalAuthGenId:{0}, purpose:{1}, dmDomainSize:{2}, syncFetchStatus:{3}, elapsedTime:{4}", new Object[]{String.valueOf(oauthInternalAuthGenId), this.getPurpose(),dmDomainSize,syncFetchStatus,diff});
          List<OauthState> reIntegOauths = IdpsUtil.getOauthReIntegPurposes();
          // && binds tighter than ||, so this reads dmDomainSize == 1 || (dmDomainSize <= 0 && the
          // purpose is a re-integration one); with 3 domains neither side holds and the method
          // returns false.
          if (dmDomainSize == 1 || dmDomainSize <= 0 && reIntegOauths.contains(this)) {
            // Given the outer check, dmDomainSize > 0 here means exactly one domain. The row is
            // marked EXPIRED_USED before the throw, so the record stays changed even though the caller
            // gets unauthorized.
            if (equals(OAuthStateImpl.INTEGRATION) && dmDomainSize > 0 && syncFetchStatus != 901) {

              UpdateQuery updateQuery = new UpdateQueryImpl("OAuthInternalAuthGen");
              // Only the row with this id is targeted, and the update count is just logged, so the
              // unauthorized exception is thrown even when no row matched.
              updateQuery.setCriteria(new Criteria(Column.getColumn("OAuthInternalAuthGen", "ID"), oauthInternalAuthGenId, QueryConstants.EQUAL));
              updateQuery.setUpdateColumn("STATUS", OauthUrlRequestor.Builder.EXPIRED_USED);
              int numOfRowsUpdated=DirectoryQueryutil.executeUpdateQuery(updateQuery, false);
              IDPSlogger.OAUTH.log(Level.INFO, "OauthState.validateIRauthUrlDuration numOfRowsUpdated : {0}",numOfRowsUpdated);
              throw new DmjAPIException(DmjCoreErr.getInstance().unauthorized);
            }
            // diff is compared directly against a seconds value, so callers must pass elapsed
            // seconds. For example, with an expiry of 600 and a diff of 700, a re-integration
            // purpose passes only when dmDomainSize is above zero (exactly one domain here), while
            // any other purpose fails.
            if (diff <= this.getExpiryDurationInSeconds() || (reIntegOauths.contains(this) && dmDomainSize > 0)) {
              return true;
            }
          }
      return  false;
  }

  default State validate(Long userId, State state, SecurityRequestWrapper srw, JSONObject logMsg) throws Exception {
    return OauthStateGenerator.getInstance().isStateValid(userId, state, srw,logMsg);
  }

  State validate(State state, Row dmDomainSyncDetails, long elapsedTime);

  default boolean isUnAthenticatedAcceptable() {
    return false;
  }

  Response processAuthCode(SecurityRequestWrapper srw, Long userId, String authCode, String error, String errorDescription, Long customerId, Integer domainType, Long domainId, String nonce, @Deprecated String additionalParams) throws Exception;

  default StringBuilder appendUrlMetaParams(StringBuilder sbUrl, HashMap<String,String> metaParams){
	  // A null or empty map leaves the builder untouched. Pairs are appended raw, without URL
	  // encoding, in HashMap iteration order, and a null value becomes the text "null"; {a=1} on
	  // "x" gives "x?a=1".
	  if(metaParams != null && metaParams.size() > 0) {
	      sbUrl.append("?");
		  Iterator<String> paramsItr = metaParams.keySet().iterator();
		  boolean first = true;
		  while(paramsItr.hasNext()) {
			  String key = paramsItr.next();
			  String value = String.valueOf(metaParams.get(key));
			  if (!first) {
				  sbUrl.append("&");
			  }
			  first = false;
			  sbUrl.append(key);
			  sbUrl.append("=");
			  sbUrl.append(value);
		  }
	  }
	  return sbUrl;
  }

  /**
   * The default adds nothing. The String overload below delegates here, so overriding this method
   * changes both.
   */
  default StringBuilder appendUrlMetaParams(StringBuilder sbUrl, Long customerId){
	  return sbUrl;
  }
  
  /**
   * Enable/disable usage of appendUrlMetaParams with customerId to meta params in oauth url
   *
   * @param url original oauth url
   * @param customerId customer id
   */
  default String appendUrlMetaParams(String url, Long customerId){
	  StringBuilder sbUrl = appendUrlMetaParams(new StringBuilder(url), customerId);
	  return sbUrl.toString();
  }

  default OauthLoginDetails approveUserLoginDetails(final String ip, final String userAgentStr, OauthLoginDetails oauthLoginDetails) throws DataAccessException {
    return null;
  }

  default String getInternalRedirection() {
    return "/";
  }

  @SuppressWarnings("unchecked")
  default JSONObject getKey(State.Builder builder) {
    JSONObject key = new JSONObject();
    key.put("1", builder.getStateId());
    key.put("2", builder.getStagedAt());
    return key;
  }

  default State processState(State.Builder builder) throws Exception {
    JSONObject k = this.getKey(builder);
    builder.setKey(k.toString());
    return builder.buildInternal();
  }

  default int getEncType() {
    return 1;
  }

  /**
   * The requested class is ignored; every class gets the purpose byte.
   */
  default byte getStrictnessConfig(Class<? extends ByteAble> clazz) {
    return this.getPurpose();
  }

  /**
   * Lookup failures are logged at SEVERE and turned into null, so callers must null-check the
   * result.
   */
  static OauthState get(byte purpose) {
    try {
      return OauthUtil.getInstance().getOauthState(purpose);
    }
    catch (Exception ex) {
      IDPSlogger.ERR.log(Level.SEVERE, null, ex);
    }
    return null;
  }

  static Class<? extends OauthState> getImpl(byte purpose) {
    // A purpose whose lookup failed, already logged by get, gives null as an unknown one does.
    OauthState os = get(purpose);
    return os != null ? os.getClass() : null;
  }

  String getResolutionMessage(int domainType, String ip, String userAgentStr, Long custId, Long domainId, String domainName, String tenantId, @Deprecated String additionalParams, DmjApiError daeObj);
}
