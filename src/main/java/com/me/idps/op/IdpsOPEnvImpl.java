package com.me.idps.op;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.onpremise.server.settings.nat.NATHandler;
import com.me.devicemanagement.onpremise.server.settings.nat.NATObject;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjCoreErr;
import com.me.dmj.core.serialize.ByteAble;
import com.me.dmj.op.error.DmjOpErr;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.IdpOauthCoreErr;
import com.me.idps.core.factory.IdpsProdEnvAPI;
import com.me.idps.core.oauth.OauthState;
import com.me.idps.core.oauth.OauthUtil;
import com.me.idps.core.oauth.model.CustomRedirectModel;
import com.me.idps.core.oauth.model.State;
import com.me.idps.core.util.IdpsUtil;

import java.io.InputStream;
import java.util.logging.Level;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * The on-premise environment: one server whose address comes from the host's NAT settings and the
 * setting host.apiPath, the host's crypto, and no SaaS ranges.
 */
public class IdpsOPEnvImpl implements IdpsProdEnvAPI
{
	private volatile CustomRedirectModel customRedirectModel;

	/**
	 * Nothing at registration: the OAuth states left over from the previous run are cleaned up on
	 * the state generator's first use, once every edition has registered, as the clean-up keeps
	 * the links of the re-integration purposes the editions add (the MDM edition's Google ones).
	 */
	@Override
	public void handleServerStartup()
	{
	}

	/**
	 * Always the host's type 8, the type State and DecodedTokenModel decrypt with outside SaaS.
	 */
	@Override
	public String getEncryptedVal(String value, int encType)
	{
		return ApiFactoryProvider.getCryptoAPI().encrypt(value, 8);
	}

	/**
	 * decryptedValue is the state key {"1": OAuthStateKey.ID, "2": STAGED_AT}. The state stored in
	 * that row is validated; a key without a row gives oauthStateValidationFailed.
	 */
	@Override
	public State buildFromEncryptedKeyAndValidate(String stateKey, String decryptedValue, Long userId, SecurityRequestWrapper srw, JSONObject logMsg, int encType) throws Exception
	{
		Row row = null;
		try {
			row = DBUtil.getRowFromDB("OAuthStateKey", "ID", new JSONObject(decryptedValue).getLong("1"));
		} catch (RuntimeException e) {
			IDPSlogger.OAUTH.log(Level.WARNING, "unreadable state key {0}", stateKey);
		}
		OauthState oauthState = row == null ? null : OauthUtil.getInstance().getOauthState(((Integer) row.get("PURPOSE")).byteValue());
		if (oauthState == null) {
			return State.newBuilder().setValidationErr(new DmjAPIException(IdpOauthCoreErr.getInstance().oauthStateValidationFailed)).buildFinal();
		}
		Object value = row.get("VALUE");
		// A used or expired key has no stored state left; one is rebuilt from the row so that the
		// validation reports it with the purpose's retry link.
		State state = value != null ? ByteAble.deByteObj((InputStream) value, State.class)
				: State.newBuilder().setStateId((Long) row.get("ID")).setStagedAt((Long) row.get("STAGED_AT")).setOauthState(oauthState)
						.setDomainId((Long) row.get("DOMAIN_ID")).setDomainType((Integer) row.get("CLIENT_ID")).setNonce((String) row.get("NONCE")).buildFinal();
		return oauthState.validate(userId, state, srw, logMsg);
	}

	/**
	 * On-premise stores no State subclasses.
	 */
	@Override
	public Class<? extends State> getStateClass(int stateType)
	{
		return State.class;
	}

	/**
	 * No limit on the age of the last sync.
	 */
	@Override
	public int getAutoSyncDurationDays()
	{
		return 0;
	}

	@Override
	public IdpsUtil getIdpsUtil()
	{
		return IdpsUtil.getInstance();
	}

	/**
	 * The server as the host's NAT settings name it, with the custom server name in its place when
	 * one is given; natNotConfigured when neither names it.
	 */
	private static String getServerBase(String serverName)
	{
		NATObject nat = NATHandler.getInstance().getNATSettings();
		String name = serverName == null ? nat.getNatAddress() : serverName;
		if (IdpsUtil.isStringEmpty(name)) {
			throw new DmjAPIException(DmjOpErr.getInstance().natNotConfigured);
		}
		return "http://" + name + ":" + nat.getNatPort() + System.getProperty("host.apiPath", "/api/idps");
	}

	@Override
	public String getOauthRedirectUri()
	{
		return getServerBase(null) + "/oauth";
	}

	/**
	 * The custom server name replaces the server's while it is valid: for its login, 30 minutes,
	 * and two reads (the authorize request and the code exchange).
	 */
	@Override
	public String getUnOauthRedirectUri()
	{
		String serverName = null;
		CustomRedirectModel crm = customRedirectModel;
		if (crm != null && crm.isValid()) {
			try {
				serverName = crm.getServerName();
			} catch (Exception e) {
				IDPSlogger.OAUTH.log(Level.WARNING, "custom redirect name no longer usable", e);
			}
		}
		return getServerBase(serverName) + "/oauth/un";
	}

	@Override
	public Long[] getSasRange()
	{
		return null;
	}

	@Override
	public String getStringColType()
	{
		return "CHAR";
	}

	/**
	 * Console logins mapped to users of the domain.
	 */
	@Override
	public int getUsersCountFromDomainID(Long dmDomainID)
	{
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("IdpUserLoginMapping"));
			selectQuery.addJoin(new Join("IdpUserLoginMapping", "DirResRel", new String[]{"OBJ_ID"}, new String[]{"OBJ_ID"}, Join.INNER_JOIN));
			selectQuery.setCriteria(new Criteria(Column.getColumn("DirResRel", "DM_DOMAIN_ID"), dmDomainID, QueryConstants.EQUAL));
			return new DBUtil().getRecordCount(selectQuery, "IdpUserLoginMapping", "LOGIN_ID", true);
		} catch (Exception e) {
			IDPSlogger.ERR.log(Level.SEVERE, null, e);
			throw new DmjAPIException(DmjCoreErr.getInstance().internalServerError);
		}
	}

	/**
	 * On-premise serves one application account, so neither the response nor the URI changes.
	 */
	@Override
	public Response handleMultiAppAccount(Response response)
	{
		return response;
	}

	@Override
	public void handleMultiAppAccount(StringBuilder redirectUriBuilder)
	{
	}

	/**
	 * The web client is served at the server's root.
	 */
	@Override
	public String handleRedirectContext(String redirectTo)
	{
		return redirectTo;
	}

	@Override
	public void setCustomRedirectionURL(CustomRedirectModel customRedirectModel)
	{
		this.customRedirectModel = customRedirectModel;
		IDPSlogger.AUDIT.log(Level.INFO, "custom oauth redirect server name set");
	}
}
