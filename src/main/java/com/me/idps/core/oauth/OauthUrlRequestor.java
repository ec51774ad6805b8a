/*
 * Issues, redeems and checks one-time OAuth redirect tokens, each backed by a row in the
 * OAuthInternalAuthGen table. Builder.build() writes a random UUID, a timestamp and the request
 * details to that row, and encrypts a JSON key that getOauthUrlGenerator puts into the redirect
 * URL. When the redirect comes back, buildFromEncryptedHash decrypts the key and locks the
 * matching row in a transaction. It marks the row USED, or returns the stored object with an error
 * when the row is stale or doesn't match. validate() then compares the caller's customer, user, IP
 * and user agent with the stored values. The row-locking connection is shared through a
 * thread-local so that the constructor's status update joins the same transaction.
 */
package com.me.idps.core.oauth;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UserAgent;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.dmj.core.BaseAPIModel;
import com.me.dmj.core.asynch.AerApi;
import com.me.dmj.core.asynch.AsyncExecReq;
import com.me.dmj.core.asynch.ExecutionService;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjApiError;
import com.me.dmj.core.error.DmjCoreErr;
import com.me.dmj.core.factory.DmFactoryKeys;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.serialize.ByteAble;
import com.me.dmj.core.serialize.ByteSerial;
import com.me.dmj.core.serialize.Byter;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.IdpOauthCoreErr;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.util.DirectoryQueryutil;
import com.me.idps.core.util.DirectoryUtil;
import com.me.idps.core.util.IdpsUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.json.JSONObject;

public final class OauthUrlRequestor implements ByteAble {
	private Byter byter;

	@ByteSerial(id = 1)
	private final Long id;
	@ByteSerial(id = 2,oneByteInt = true)
	private final String uuid;
	@ByteSerial(id = 3,oneByteInt = true)
	private final String ip;
	@ByteSerial(id = 4)
	private final Long userId;
	@ByteSerial(id = 5)
	private final Long domainId;
	@ByteSerial(id = 6)
	private int oauthType;
	@ByteSerial(id = 7)
	private final int domainType;
	@ByteSerial(id = 8)
	private final long customerId;
	@ByteSerial(id = 9,oneByteInt = true)
	private final String tenantId;
	@ByteSerial(id = 10)
	private final long requestedAt;
	@ByteSerial(id = 11,oneByteInt = true)
	private final String domainName;
	@ByteSerial(id = 12)
	private final boolean forcePrompt;
	@ByteSerial(id = 13,oneByteInt = true)
	private final String userAgentStr;
	@ByteSerial(id = 14)
	private final String encryptedVal;

	/**
	 * Selects the purpose of the token. Its getPurpose() byte is stored in the PURPOSE column and
	 * the key, and matched when the token is redeemed.
	 */
	@ByteSerial(id = 15)
	private final OauthState oauthState;
	
	@ByteSerial(id = 16)
	@Deprecated
	private final String additionalParams;
	private final DmjAPIException validationErr;
	private static final String LOCALHOST_IP = "127.0.0.1";

	/**
	 * Copies every value from the builder, or the static defaults when builder is null. A set
	 * validation error also has side effects on the error itself and on the database row.
	 */
	private OauthUrlRequestor(Builder builder) {
		boolean isNull = builder == null;
		this.id = !isNull ? builder.getId() : getDefaultId();
		this.ip = !isNull ? builder.getIp() : getDefaultIp();
		this.uuid = !isNull ? builder.getUuid() : getDefaultUuid();
		this.userId = !isNull ? builder.getUserId() : getDefaultUserId();
		this.domainId = !isNull ? builder.getDomainId() : getDefaultDomainId();
		this.tenantId = !isNull ? builder.getTenantId() : getDefaultTenantId();
		this.oauthType = !isNull ? builder.getOauthType() : getDefaultOauthType();
		this.domainType = !isNull ? builder.getDomainType() : getDefaultDomainType();
		this.customerId = !isNull ? builder.getCustomerId() : getDefaultCustomerId();
		this.domainName = !isNull ? builder.getDomainName() : getDefaultDomainName();
		this.forcePrompt = !isNull ? builder.isForcePrompt() : getDefaultForcePrompt();
		this.oauthState = !isNull ? builder.getOauthState() : getDefaultOauthState();
		this.requestedAt = !isNull ? builder.getRequestedAt() : getDefaultRequestedAt();
		this.userAgentStr = !isNull ? builder.getUserAgentStr() : getDefaultUserAgentStr();
		this.encryptedVal = !isNull ? builder.getEncryptedVal() : getDefaultEncryptedVal();
		this.additionalParams = !isNull ? builder.getAdditionalParams() : getDefaultAdditionalParams();

		// For session-expired and validation-failed errors, the resolution text is rebuilt from
		// this object's request details and set back on the same exception instance, so the
		// builder's copy changes too.
		validationErr = !isNull ? builder.getValidationErr() : getDefaultValidationErr();
		if ((oauthState != null) && (validationErr != null)) {
			DmjApiError dmjApiError = validationErr.getDmjApiError();
			if (dmjApiError != null && (dmjApiError.equals(IdpOauthCoreErr.getInstance().oauthStateSessionExpired) || dmjApiError.equals(IdpOauthCoreErr.getInstance().oauthStateValidationFailed))) {
				DmjApiError.Builder dmjApiErrorBuilder = dmjApiError.toBuilder();
				dmjApiErrorBuilder.setErrorResolution(oauthState.getResolutionMessage(this.domainType, this.ip, this.userAgentStr, this.customerId, this.domainId, this.domainName, this.tenantId, this.additionalParams, dmjApiError));
				dmjApiError = dmjApiErrorBuilder.build();
				validationErr.setDmjApiError(dmjApiError);
			}
		}
		// A token that carries an error and a real row id is marked EXPIRED_USED, which stops it
		// from being redeemed again. New tokens have a null id, so they never reach this update.
		if (validationErr != null && id != null && id > 0) {
			try {
				UpdateQuery updateQuery = new UpdateQueryImpl("OAuthInternalAuthGen");
				updateQuery.setCriteria(OauthStateGenerator.getInstance().getNegationOrReIntegCri().and(new Criteria(Column.getColumn("OAuthInternalAuthGen", "ID"), id, QueryConstants.EQUAL)));
				updateQuery.setUpdateColumn("STATUS", Builder.EXPIRED_USED);
				// Inside getValueFromDb0 the thread-local holds the connection that locked the
				// row, so the update joins that transaction. Opening a second connection there
				// could block on the row lock. Otherwise the update runs on its own.
				Object connection = RowLockingConnectionThreadLocale.getConnectionTl();
				int numOfRowsUpdated;
				if (connection != null) {
					numOfRowsUpdated = DirectoryQueryutil.executeUpdateQuery((Connection) connection, updateQuery, false);
				} else {
					numOfRowsUpdated = DirectoryQueryutil.executeUpdateQuery(updateQuery, false);
				}
				IDPSlogger.OAUTH.log(Level.INFO, "OauthUrlRequestor, numOfRowsUpdated : {0}", numOfRowsUpdated);
			} catch (Exception e) {
				IDPSlogger.OAUTH.log(Level.SEVERE, null, e);
			}
		}
	}

	/**
	 * Gives an instance with all defaults, which is the no-argument form the deserializer can use.
	 */
	private OauthUrlRequestor() {
		this(null);
	}

	public Long getId() {
		return id;
	}

	private String getUuid() {
		return uuid;
	}

	public String getIp() {
		return ip;
	}

	public Long getUserId() {
		return userId;
	}

	public Long getDomainId() {
		return domainId;
	}

	public int getOauthType() {
		return oauthType;
	}

	public String getTenantId() {
		return tenantId;
	}

	public int getDomainType() {
		return domainType;
	}

	public long getCustomerId() {
		return customerId;
	}

	public String getDomainName() {
		return domainName;
	}

	public boolean isForcePrompt() {
		return forcePrompt;
	}

	public long getRequestedAt() {
		return requestedAt;
	}

	public String getUserAgentStr() {
		return userAgentStr;
	}

	private String getEncryptedVal() {
		return encryptedVal;
	}

	public OauthState getOauthState() {
		return oauthState;
	}

	@Deprecated
	public String getAdditionalParams() {
		return additionalParams;
	}

	public DmjAPIException getValidationErr() {
		return validationErr;
	}

	/**
	 * Starts from the defaults: userId, domainId, oauthType, domainType, customerId and
	 * requestedAt are -1, and the other references are null.
	 */
	public static Builder newBuilder() {
		return new Builder(null);
	}

	/**
	 * Copies every field, including id and validationErr, so an error stays on the copy unless it
	 * is replaced.
	 */
	public Builder toBuilder() {
		return new Builder(this);
	}

	/**
	 * setters return the builder for chaining. build() creates and persists a new token;
	 * buildFinal() only wraps the current values; buildFromEncryptedHash() redeems an existing
	 * token.
	 */
	public static final class Builder {
		private Long id;
		private String ip;
		private String uuid;
		private Long userId;
		private Long domainId;
		private int oauthType;
		private int domainType;
		private long customerId;
		private String tenantId;
		private long requestedAt;
		private String domainName;
		private boolean forcePrompt;
		private String userAgentStr;
		private String encryptedVal;
		private OauthState oauthState;
		@Deprecated
		private String additionalParams;
		private DmjAPIException validationErr;
		/**
		 * Values of the STATUS column: getValueFromDb0 accepts only UNUSED rows, and the outer
		 * constructor writes EXPIRED_USED.
		 */
		public static final int UNUSED = 1;
		public static final int USED = 2;
		public static final int EXPIRED_UNUSED = 3;
		public static final int EXPIRED_USED = 4;

		/**
		 * Mirrors the outer constructor's null handling, so newBuilder() and a defaulted instance
		 * start from the same values.
		 */
		private Builder(OauthUrlRequestor our) {
			boolean isNull = our == null;
			this.id = !isNull ? our.getId() : getDefaultId();
			this.ip = !isNull ? our.getIp() : getDefaultIp();
			this.uuid = !isNull ? our.getUuid() : getDefaultUuid();
			this.userId = !isNull ? our.getUserId() : getDefaultUserId();
			this.domainId = !isNull ? our.getDomainId() : getDefaultDomainId();
			this.tenantId = !isNull ? our.getTenantId() : getDefaultTenantId();
			this.oauthType = !isNull ? our.getOauthType() : getDefaultOauthType();
			this.domainType = !isNull ? our.getDomainType() : getDefaultDomainType();
			this.customerId = !isNull ? our.getCustomerId() : getDefaultCustomerId();
			this.domainName = !isNull ? our.getDomainName() : getDefaultDomainName();
			this.forcePrompt = !isNull ? our.isForcePrompt() : getDefaultForcePrompt();
			this.oauthState = !isNull ? our.getOauthState() : getDefaultOauthState();
			this.requestedAt = !isNull ? our.getRequestedAt() : getDefaultRequestedAt();
			this.userAgentStr = !isNull ? our.getUserAgentStr() : getDefaultUserAgentStr();
			this.encryptedVal = !isNull ? our.getEncryptedVal() : getDefaultEncryptedVal();
			this.additionalParams = !isNull ? our.getAdditionalParams() : getDefaultAdditionalParams();
			this.validationErr = !isNull ? our.getValidationErr() : getDefaultValidationErr();
		}

		private Long getUserId() {
			return userId;
		}

		public Builder setUserId(Long userId) {
			this.userId = userId;
			return this;
		}

		private Long getDomainId() {
			return domainId;
		}

		public Builder setDomainId(Long domainId) {
			this.domainId = domainId;
			return this;
		}

		private int getOauthType() {
			return oauthType;
		}

		/**
		 * Taking an Integer means passing null throws a NullPointerException when it is unboxed
		 * into the int field.
		 */
		public Builder setOauthType(Integer oauthType) {
			this.oauthType = oauthType;
			return this;
		}

		private int getDomainType() {
			return domainType;
		}

		public Builder setDomainType(int domainType) {
			this.domainType = domainType;
			return this;
		}

		private long getCustomerId() {
			return customerId;
		}

		public Builder setCustomerId(long customerId) {
			this.customerId = customerId;
			return this;
		}

		private String getTenantId() {
			return tenantId;
		}

		public Builder setTenantId(String tenantId) {
			this.tenantId = tenantId;
			return this;
		}

		private long getRequestedAt() {
			return requestedAt;
		}

		private String getDomainName() {
			return domainName;
		}

		public Builder setDomainName(String domainName) {
			this.domainName = domainName;
			return this;
		}

		private boolean isForcePrompt() {
			return forcePrompt;
		}

		public Builder setForcePrompt(boolean forcePrompt) {
			this.forcePrompt = forcePrompt;
			return this;
		}

		private OauthState getOauthState() {
			return oauthState;
		}

		public Builder setOauthState(OauthState oauthState) {
			this.oauthState = oauthState;
			return this;
		}

		private String getAdditionalParams() {
			return additionalParams;
		}

		@Deprecated
		public Builder setAdditionalParams(@Deprecated String additionalParams) {
			this.additionalParams = additionalParams;
			return this;
		}

		private String getIp() {
			return ip;
		}

		private String getUserAgentStr() {
			return userAgentStr;
		}

		/**
		 * IP and user agent are set together because validate() compares both with the redeeming
		 * request, unless the token is domain-bound re-integration.
		 */
		public Builder setRequestMeta(String ip, String userAgentStr) {
			this.ip = ip;
			this.userAgentStr = userAgentStr;
			return this;
		}

		private DmjAPIException getValidationErr() {
			return validationErr;
		}

		public Builder setValidationErr(DmjAPIException validationErr) {
			this.validationErr = validationErr;
			return this;
		}

		private Long getId() {
			return id;
		}

		private String getUuid() {
			return uuid;
		}

		private String getEncryptedVal() {
			return encryptedVal;
		}

		/**
		 * Redeems a token: it decrypts and parses the key, checks who owns it, loads and locks the
		 * row, and compares the stored object field by field. Failures that can't identify a row
		 * throw. Failures found after loading come back as an object with validationErr set, for
		 * the caller to inspect.
		 */
		public OauthUrlRequestor buildFromEncryptedHash(String encryptedVal, Long userId) throws Exception {
			IDPSlogger.OAUTH.log(Level.INFO, "encrypted val : {0}", encryptedVal);
			String key = OauthUtil.getInstance().doOrgDecryption(encryptedVal);
			IDPSlogger.OAUTH.log(Level.INFO, "decrypted key : {0}", key);
			JSONObject jsonObject = new JSONObject(key);
			String uuid = jsonObject.getString("UUID");
			int purpose = jsonObject.getInt("PURPOSE");
			// optLong yields 0 when USER_ID or DOMAIN_ID was left out of the key by build(), and
			// the next lines turn 0 into null.
			Long userIdJs = jsonObject.optLong("USER_ID");
			Long domainId = jsonObject.optLong("DOMAIN_ID");
			int oauthType = jsonObject.getInt("OAUTH_TYPE");
			long customerId = jsonObject.getLong("CUSTOMER_ID");
			long requestedAt = jsonObject.getLong("REQUESTED_AT");
			OauthState os = OauthUtil.getInstance().getOauthState((byte) purpose);
			userIdJs = userIdJs == 0 ? null : userIdJs;
			domainId = domainId == 0 ? null : domainId;
			List<OauthState> reAuthPurposes = IdpsUtil.getOauthReIntegPurposes();
			// A key with no domain and a non-re-integration purpose belongs to one user. For
			// example, a key for user 5 presented by user 7 is rejected before any lookup; a key
			// without USER_ID becomes null and fails unless the caller's userId is also null.
			if (domainId == null && !reAuthPurposes.contains(os) && !Objects.equals(userIdJs, userId)) {
				throw new DmjAPIException(DmjCoreErr.getInstance().badRequest);
			}
			// The caller's userId, not the one from the key, narrows the row lookup.
			OauthUrlRequestor our = getValueFromDb(uuid, (byte) purpose, domainId, oauthType, customerId, userId, requestedAt);
			IDPSlogger.OAUTH.log(Level.INFO, "retrieved val : {0}", our);
			// No matching row, or a failed lookup, which getValueFromDb0 reports as null. An error
			// object is built with only the state set, so its id is null and no row update
			// follows.
			if (our == null) {
				return OauthUrlRequestor.newBuilder().setOauthState(os).setValidationErr(new DmjAPIException(IdpOauthCoreErr.getInstance().oauthStateSessionExpired)).buildFinal();
			} else if (!(our.uuid.equals(uuid) 
					&& our.oauthType == oauthType 
					&& our.customerId == customerId 
					&& our.requestedAt == requestedAt 
					&& our.oauthState.getPurpose() == purpose 
					&& (our.domainId == null || our.domainId.equals(domainId)) 
					&& (our.userId == null || our.userId.equals(userId)))) {
				// A stored object that differs from the decrypted key is returned with badRequest.
				// Because it keeps its row id, the constructor also marks that row EXPIRED_USED.
				return our.toBuilder().setValidationErr(new DmjAPIException(DmjCoreErr.getInstance().badRequest)).buildFinal();
			}
			return our;
		}

		/**
		 * Loads the row, either directly or on the async executor, then applies the purpose's
		 * expiry window. A null requestedAt skips the expiry check, which is how build() looks up
		 * reusable tokens.
		 */
		private OauthUrlRequestor getValueFromDb(String uuid, byte purpose, Long domainId, int oauthType, long customerId, Long userId, Long requestedAt) throws Exception {
			OauthUrlRequestor our;
			AerApi aerApi = DmFactoryProvider.getSingletonInstance(DmFactoryKeys.getInstance().aerApi);
			// When synchronous work has to go through the async executor, the lookup runs as a
			// task partitioned by domainId and getResult() waits for its value.
			if (aerApi.isAsyncExecRequiredForSynch()) {
				AsyncExecReq<OauthUrlRequestor> aer = new AsyncExecReq<OauthUrlRequestor>(IdpTpeId.getInstance().oauthValidation, true) {
					@Override
					public OauthUrlRequestor processData() {
						return getValueFromDb0(uuid, purpose, domainId, oauthType, customerId, userId, requestedAt);
					}
				};
				aer.setPartitionFeed(domainId);
				ExecutionService.executeAsynchronously(aer);
				our = (OauthUrlRequestor) aer.getResult();
			} else {
				our = getValueFromDb0(uuid, purpose, domainId, oauthType, customerId, userId, requestedAt);
			}
			if (our != null && requestedAt != null) {
				long timeDiff = System.currentTimeMillis() - requestedAt;
				OauthState os = OauthState.get(purpose);

				List<OauthState> reAuthPurposes = IdpsUtil.getOauthReIntegPurposes();
				// Compares elapsed whole seconds with the purpose's limit: a token requested
				// 600000 ms ago is 600 s old and expires if the limit is 300. Domain-bound
				// re-integration tokens never expire here.
				if ((TimeUnit.MILLISECONDS.toSeconds(timeDiff)) > os.getExpiryDurationInSeconds()) {
					if (domainId == null || !reAuthPurposes.contains(os)) {
						our = our.toBuilder().setValidationErr(new DmjAPIException(IdpOauthCoreErr.getInstance().oauthStateSessionExpired)).buildFinal();
					}
				}
			}
			return our;
		}

		/**
		 * Runs the locked lookup and status change in one transaction on its own connection. It
		 * returns null when no row matches or when any exception occurs; otherwise it returns the
		 * deserialized object with its row id attached.
		 */
		private OauthUrlRequestor getValueFromDb0(String uuid, int purpose, Long domainId, int oauthType, long customerId, Long userId, Long requestedAt) {
			long oauthInternalAuthGenStart = System.currentTimeMillis();
			Connection connection = null;
			try {
				IDPSlogger.OAUTH.log(Level.INFO, "uuid:{0},purpose:{1},domainId:{2},oauthType:{3},customerId:{4},userId:{5},requestedAt:{6}", new Object[] { uuid,
						purpose, String.valueOf(domainId), oauthType, String.valueOf(customerId), String.valueOf(userId), String.valueOf(requestedAt) });

				// Filters that are always applied; domain, user, UUID and timestamp are added only
				// when known. That lets build() match on purpose, type, customer and domain alone.
				Criteria criteria = new Criteria(Column.getColumn("OAuthInternalAuthGen", "PURPOSE"), purpose, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("OAuthInternalAuthGen", "OAUTH_TYPE"), oauthType, QueryConstants.EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn("OAuthInternalAuthGen", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
				if (domainId != null && domainId > 0L) {
					criteria = criteria.and(new Criteria(Column.getColumn("OAuthInternalAuthGen", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
				}
				List<OauthState> reAuthPurposes = IdpsUtil.getOauthReIntegPurposes();
				OauthState os = OauthUtil.getInstance().getOauthState((byte) purpose);

				// Re-integration lookups for a domain ignore the user, so one reusable token per
				// domain can serve any user. Zero, negative and null user ids add no filter.
				if (userId != null && userId > 0L && (domainId == null || !reAuthPurposes.contains(os))) {
					criteria = criteria.and(new Criteria(Column.getColumn("OAuthInternalAuthGen", "USER_ID"), userId, QueryConstants.EQUAL));
				}
				if (!IdpsUtil.isStringEmpty(uuid)) {
					criteria = criteria.and(new Criteria(Column.getColumn("OAuthInternalAuthGen", "UUID"), uuid, QueryConstants.EQUAL));
				}
				if (requestedAt != null) {
					criteria = criteria.and(new Criteria(Column.getColumn("OAuthInternalAuthGen", "REQUESTED_AT"), requestedAt, QueryConstants.EQUAL));
				}
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OAuthInternalAuthGen"));
				// The inner join to DMDomain keeps only rows whose domain and customer pair
				// exists. In MSP mode a further join requires the user to be mapped to that
				// customer.
				if (domainId != null && domainId > 0L) {
					selectQuery.addJoin(new Join("OAuthInternalAuthGen", "DMDomain", new String[] { "DOMAIN_ID", "CUSTOMER_ID" }, new String[] {
							"DOMAIN_ID", "CUSTOMER_ID" }, Join.INNER_JOIN));
					if (CustomerInfoUtil.getInstance().isMSP() && userId != null) {
						selectQuery.addJoin(new Join("DMDomain", "LoginUserCustomerMapping", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, Join.INNER_JOIN));
						criteria = criteria.and(new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), userId, QueryConstants.EQUAL));
					}
				}
				selectQuery.setCriteria(criteria);
				selectQuery.addSelectColumn(Column.getColumn("OAuthInternalAuthGen", "ID"));
				selectQuery.addSelectColumn(Column.getColumn("OAuthInternalAuthGen", "STATUS"));
				selectQuery.addSelectColumn(Column.getColumn("OAuthInternalAuthGen", "VALUE"));

				String selectQueryStr = RelationalAPI.getInstance().getSelectSQL(selectQuery);
				// On Postgres the generated SQL gets FOR UPDATE so the row stays locked until
				// commit, which serializes concurrent redemptions of the same token. Other
				// databases run the plain select.
				if (DBUtil.getActiveDBName().equalsIgnoreCase("postgres")) {
					selectQueryStr += " FOR UPDATE OF OAuthInternalAuthGen";
				}
				connection = RelationalAPI.getInstance().getConnection();
				// Auto-commit is off so that the lock and the status update share one transaction,
				// ended in the finally block.
				connection.setAutoCommit(false);
				// Must be set before buildInternal below, whose constructor reads it to expire
				// rows on this same connection.
				RowLockingConnectionThreadLocale.setConnectionTl(connection);

				IDPSlogger.OAUTH.log(Level.INFO, "obtaining row level lock on {0}", "OAuthStateKey");
				DataObject dObj = IdpsUtil.execSelectQuery(connection, selectQuery, selectQueryStr, IDPSlogger.OAUTH);
				IDPSlogger.OAUTH.log(Level.INFO, "got {0} for internal auth url validation", dObj);
				// Any missing table, empty result or zero row count means no match. Only the first
				// row is used when several match.
				if (!dObj.containsTable("OAuthInternalAuthGen") || dObj.isEmpty() || dObj.size("OAuthInternalAuthGen") <= 0) {
					return null;
				}
				Row row = dObj.getRow("OAuthInternalAuthGen");
				if (row == null) {
					return null;
				}
				Integer status = (Integer) row.get("STATUS");
				ByteArrayInputStream is = (ByteArrayInputStream) row.get("VALUE");
				OauthUrlRequestor our = ByteAble.deByteObj(is, OauthUrlRequestor.class);
				long id = (Long) row.get("ID");

				Builder ourB = our.toBuilder();
				// A row already USED or expired yields a session-expired error. Through
				// buildInternal the constructor then marks that row EXPIRED_USED. An UNUSED row is
				// marked USED, subject also to OauthStateGenerator's extra criteria.
				if (status != UNUSED) {
					ourB.setValidationErr(new DmjAPIException(IdpOauthCoreErr.getInstance().oauthStateSessionExpired));
				} else {
					UpdateQuery updateQuery = new UpdateQueryImpl("OAuthInternalAuthGen");
					updateQuery.setCriteria(OauthStateGenerator.getInstance().getNegationOrReIntegCri().and(new Criteria(Column.getColumn("OAuthInternalAuthGen", "ID"), id, QueryConstants.EQUAL)));
					updateQuery.setUpdateColumn("STATUS", USED);
					int numOfRowsUpdated = DirectoryQueryutil.executeUpdateQuery(connection, updateQuery, false);
					IDPSlogger.OAUTH.log(Level.INFO, "getValueFromDb0 numOfRowsUpdated : {0}", numOfRowsUpdated);
				}
				// Attaches the row id, which the stored bytes lack because build() serializes
				// before the row has an id.
				our = ourB.buildInternal(id);
				return our;
			} catch (Exception e) {
				// Rolls back the status changes and the lock. The finally block still runs its
				// commit and close.
				IDPSlogger.OAUTH.log(Level.SEVERE, null, e);
				try {
					if (connection != null) {
						IDPSlogger.OAUTH.log(Level.INFO, "rolling back changes done on obtained row level lock on {0}", "OAuthInternalAuthGen");
						connection.rollback();
						IDPSlogger.OAUTH.log(Level.INFO, "rolled back changes done on obtained row level lock on {0}", "OAuthInternalAuthGen");
					}
				} catch (Exception ex1) {
					IDPSlogger.ERR.log(Level.SEVERE, "exception in rolling back connection", ex1);
				}
				return null;
			} finally {
				// Each cleanup step has its own try so that a failed commit still closes the
				// connection and clears the thread-local.
				try {
					try {
						if (connection != null) {
							IDPSlogger.OAUTH.log(Level.INFO, "committing changes done on obtained row level lock on {0}", "OAuthInternalAuthGen");
							connection.commit();
							IDPSlogger.OAUTH.log(Level.INFO, "committed changes done on obtained row level lock on {0}", "OAuthInternalAuthGen");
						}
					} catch (Exception e) {
						IDPSlogger.OAUTH.log(Level.SEVERE, null, e);
					}
					try {
						if (connection != null) {
							IDPSlogger.OAUTH.log(Level.INFO, "closing connection changes done on obtained row level lock on {0}", "OAuthInternalAuthGen");
							connection.close();
							IDPSlogger.OAUTH.log(Level.INFO, "closed connection changes done on obtained row level lock on {0}", "OAuthInternalAuthGen");
						}
					} catch (Exception e) {
						IDPSlogger.OAUTH.log(Level.SEVERE, null, e);
					}
					try {
						// Clearing it stops later constructors on this thread from using a closed
						// connection.
						RowLockingConnectionThreadLocale.clearConnectionTl();
					} catch (Exception e) {
						IDPSlogger.OAUTH.log(Level.SEVERE, null, e);
					}
				} catch (Exception e) {
					IDPSlogger.OAUTH.log(Level.SEVERE, "exception closing the connection", e);
				}
				long oauthInternalAuthGenEnd = System.currentTimeMillis();
				IDPSlogger.OAUTH.log(Level.INFO, "oauthInternalAuthGen row level lock duration : {0}", DirectoryUtil.formatDurationMS(oauthInternalAuthGenEnd - oauthInternalAuthGenStart));
			}
		}

		/**
		 * Creates a token. For a domain-bound re-integration purpose it first tries to reuse a
		 * valid existing row. Otherwise it stores a new row and returns the new object, whose id
		 * stays null. oauthState must be set, because its purpose is read.
		 */
		public OauthUrlRequestor build() throws Exception {
			// Only 0 is treated as absent here. The -1 defaults stay, and the lookup ignores them
			// because it filters only on positive ids.
			if (userId != null && userId.equals(0L)) {
				this.userId = null;
			}
			if (domainId != null && domainId.equals(0L)) {
				this.domainId = null;
			}

			List<OauthState> reIntegOauths = IdpsUtil.getOauthReIntegPurposes();
			if (domainId != null && reIntegOauths.contains(oauthState)) {
				// Passing a null uuid and null requestedAt makes the lookup match any token for
				// the domain and skip the expiry check. A row that is not UNUSED comes back with
				// an error and a new token is made.
				OauthUrlRequestor our = getValueFromDb(null, oauthState.getPurpose(), domainId, oauthType, customerId, userId, null);
				if (our != null && our.getValidationErr() == null) {
					IDPSlogger.OAUTH.log(Level.INFO, "re-using an existing one");
					return our;
				} else {
					IDPSlogger.OAUTH.log(Level.INFO, "cannot re-use an existing one. Creating a new one");
				}
			}
			// These values are set on the builder itself, so calling build() twice on one builder
			// makes two tokens.
			uuid = UUID.randomUUID().toString();
			requestedAt = System.currentTimeMillis();
			JSONObject key = new JSONObject();
			key.put("UUID", uuid);
			key.put("OAUTH_TYPE", oauthType);
			key.put("CUSTOMER_ID", customerId);
			key.put("REQUESTED_AT", requestedAt);
			key.put("PURPOSE", oauthState.getPurpose());
			if (domainId != null) {
				key.put("DOMAIN_ID", domainId);
			}
			if (userId != null) {
				key.put("USER_ID", userId);
			}
			String keyStr = key.toString();
			IDPSlogger.OAUTH.log(Level.INFO, "generating encrypted hash of key : {0} for :{1}", new Object[] { IdpsUtil.getPrettyJSON(keyStr), this });
			// The encrypted JSON is what reaches the URL. buildFromEncryptedHash reverses it and
			// compares every one of these keys with the stored row.
			encryptedVal = OauthUtil.getInstance().doOrgEncryption(keyStr);
			IDPSlogger.OAUTH.log(Level.INFO, "encryption val : {0}", new Object[] { encryptedVal });
			OauthUrlRequestor our = new OauthUrlRequestor(this);
			// Serializing before the insert leaves id null in the stored bytes; getValueFromDb0
			// attaches it when it reads the row.
			byte[] serializedValue = our.byteObj().getBytes();
			saveValueToDb(serializedValue);
			return our;
		}

		/**
		 * Used only on a loaded row. Setting id lets the constructor expire that row if an error
		 * is also present.
		 */
		private OauthUrlRequestor buildInternal(Long id) {
			this.id = id;
			return new OauthUrlRequestor(this);
		}

		/**
		 * Wraps the current values without touching the token fields or the table, except the
		 * constructor's expiry update when an error and a positive id are both set.
		 */
		public OauthUrlRequestor buildFinal() {
			return new OauthUrlRequestor(this);
		}

		/**
		 * Inserts the lookup columns beside the serialized object. STATUS is not set here, and the
		 * redemption path accepts only UNUSED rows.
		 */
		private void saveValueToDb(byte[] serializedValue) throws Exception {
			Row row = new Row("OAuthInternalAuthGen");
			row.set("UUID", uuid);
			row.set("USER_ID", userId);
			row.set("VALUE", serializedValue);
			row.set("DOMAIN_ID", domainId);
			row.set("OAUTH_TYPE", oauthType);
			row.set("CUSTOMER_ID", customerId);
			row.set("REQUESTED_AT", requestedAt);
			int purpose = oauthState.getPurpose();
			row.set("PURPOSE", purpose);
		
			DataObject dObj = IdpsUtil.getPersistenceLite().constructDataObject();
			dObj.addRow(row);
			IdpsUtil.getPersistenceLite().add(dObj);
		}
	}

	/**
	 * Builds the redirect URL from the configured base, the state's internal path and the
	 * encrypted key, then lets the state and the product environment append their parameters. It
	 * needs an object from build(), since encryptedVal is null otherwise.
	 */
	public String getOauthUrlGenerator() {
		String encData = this.getEncryptedVal();

		StringBuilder internalRedirectionBuilder = OauthUtil.getInstance().getOauthRedirectUriBuilder();
		internalRedirectionBuilder.append(oauthState.getInternalRedirection());
		internalRedirectionBuilder.append(encData);

		internalRedirectionBuilder = oauthState.appendUrlMetaParams(internalRedirectionBuilder, getCustomerId());

		IdpsFactoryProvider.getIdpsProdEnvAPI().handleMultiAppAccount(internalRedirectionBuilder);

		return internalRedirectionBuilder.toString();
	}

	public static boolean isIpValidationSucceeded(String requestIp, String originalRefIp) {
		if (LOCALHOST_IP.equals(originalRefIp)) {
			try {
				InetAddress ia = InetAddress.getLocalHost();
				String hostAddress = ia.getHostAddress();
				if (hostAddress.equals(requestIp)) {
					IDPSlogger.OAUTH.log(Level.WARNING, "force ipValidationSucceeded");
					return true;
				}
			} catch (Exception e) {
				IDPSlogger.OAUTH.log(Level.SEVERE, null, e);
			}
		}
		// A null requestIp throws a NullPointerException here.
		return requestIp.equals(originalRefIp);
	}

	/**
	 * Checks a redeeming request against the stored token: customer first, then user, then OAuth
	 * type, then IP and user agent. Each failure throws badRequest or unauthorized instead of
	 * returning false.
	 */
	public boolean validate(BaseAPIModel ibam, SecurityRequestWrapper srw) {
		Long userId = ibam.getUserId();
		Long customerId = ibam.getCustomerId();
		// A customerId of zero or less, such as the -1 default, means the token was never filled
		// in.
		if (this.customerId <= 0) {
			throw new DmjAPIException(DmjCoreErr.getInstance().badRequest);
		} else if (customerId != null && customerId != this.customerId) {
			throw new DmjAPIException(DmjCoreErr.getInstance().unauthorized);
		} else if (userId != null && this.getUserId() != null && !userId.equals(this.getUserId())) {
			throw new DmjAPIException(DmjCoreErr.getInstance().unauthorized);
		}
		// A token stored without an OAuth type takes it from the domain type's access API. This
		// mutates the object, and getAuthorizeUrl reads the result.
		if (oauthType <= 0 && domainType > 0) {
			this.oauthType = IdpsFactoryProvider.getIdpsAccessAPI(this.domainType).getOAuthType();
		}
		if (oauthType <= 0) {
			throw new DmjAPIException(DmjCoreErr.getInstance().badRequest);
		}
		String ip = srw.getRemoteUserIPAddr();
		UserAgent userAgent = srw.getUserAgent();
		String userAgentStr = userAgent.toString();
		List<OauthState> reIntegOauths = IdpsUtil.getOauthReIntegPurposes();
		// Domain-bound re-integration tokens skip the IP and user agent check, matching their
		// user-independent lookup in getValueFromDb0.
		if (!(this.domainId != null && reIntegOauths.contains(this.oauthState))) {
			boolean ipValidationSucceeded = isIpValidationSucceeded(ip, this.ip); 
			if (!ipValidationSucceeded || !userAgentStr.equals(this.userAgentStr)) {
				throw new DmjAPIException(DmjCoreErr.getInstance().badRequest);
			}
		}
		IDPSlogger.OAUTH.log(Level.INFO, "1 ip and userAgent have tallied");
		return true;
	}

	/**
	 * Chooses the OAuth implementation by oauthType, so call this after validate(), which may fill
	 * oauthType in.
	 */
	public String getAuthorizeUrl(SecurityRequestWrapper srw) {
		String redirectUrl = IdpsFactoryProvider.getIdpsProdEnvAPI().getUnOauthRedirectUri();
		return IdpsFactoryProvider.getOauthImpl(this.oauthType).getAuthorizeUrl(srw, this, redirectUrl);
	}

	/**
	 * Serializes only once, then reuses the cached bytes; fields changed later, such as oauthType
	 * in validate(), do not reach them.
	 */
	@Override
	public Byter byteObj() throws IOException {
		if (byter == null) {
			byter = ByteAble.super.byteObj();
		}
		return byter;
	}

	/**
	 * Log keys differ from field names: domainType appears as CLIENT_ID, requestedAt as ADDED_AT
	 * and additionalParams as OAuthStateKey. oauthState must be non-null, since its purpose is
	 * read.
	 */
	@Override
	public String toString() {
		HashMap<String, Object> toStrMap = new HashMap<>();
		toStrMap.put("IP", this.ip);
		toStrMap.put("USER_ID", this.userId);
		toStrMap.put("NAME", this.domainName);
		toStrMap.put("forcePrompt", this.forcePrompt);
		toStrMap.put("ID", this.id);
		toStrMap.put("DOMAIN_ID", this.domainId);
		toStrMap.put("TENANT_ID", this.tenantId);
		toStrMap.put("validationErr", this.validationErr);
		toStrMap.put("CLIENT_ID", this.domainType);
		toStrMap.put("UUID", this.uuid);
		toStrMap.put("CUSTOMER_ID", this.customerId);
		toStrMap.put("OAUTH_TYPE", this.oauthType);
		toStrMap.put("ADDED_AT", this.requestedAt);
		toStrMap.put("OAuthStateKey", this.additionalParams);
		toStrMap.put("USER_AGENT", this.userAgentStr);
		toStrMap.put("PURPOSE", this.oauthState.getPurpose());
		return toStrMap.toString();
	}

	/**
	 * The default id is null, which keeps new or defaulted objects out of the constructor's row
	 * update.
	 */
	private static Long getDefaultId() {
		return null;
	}

	private static String getDefaultUuid() {
		return null;
	}

	private static String getDefaultIp() {
		return null;
	}

	/**
	 * User and domain default to -1, not null. Only build() clears the value 0, and the lookups
	 * filter only on positive ids.
	 */
	private static Long getDefaultUserId() {
		return -1L;
	}

	private static Long getDefaultDomainId() {
		return -1L;
	}

	private static int getDefaultOauthType() {
		return -1;
	}

	private static String getDefaultTenantId() {
		return null;
	}

	private static int getDefaultDomainType() {
		return -1;
	}

	private static long getDefaultCustomerId() {
		return -1L;
	}

	private static String getDefaultDomainName() {
		return null;
	}

	private static boolean getDefaultForcePrompt() {
		return false;
	}

	private static long getDefaultRequestedAt() {
		return -1L;
	}

	private static String getDefaultUserAgentStr() {
		return null;
	}

	private static String getDefaultEncryptedVal() {
		return null;
	}

	private static OauthState getDefaultOauthState() {
		return null;
	}

	@Deprecated
	private static String getDefaultAdditionalParams() {
		return null;
	}

	private static DmjAPIException getDefaultValidationErr() {
		return null;
	}
}
