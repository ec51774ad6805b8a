/*
 * Issues, checks and retires single-use OAuth state keys stored in OAuthStateKey, each tied to an
 * internal auth request row in OAuthInternalAuthGen. generateOneUseStateKey first expires the
 * user's open keys, then produce checks the caller's IP and user agent and inserts a fresh
 * AVAILABLE row; the encrypted key and nonce go back in the OAuth parameters and the session. On
 * callback, isStateValidPriv selects the key row in a non-autocommit transaction, row-locked on
 * Postgres, and runs doPrelimValidations and the purpose-specific validate. It then marks the row
 * VALIDATED, or EXPIRED_USED on failure, on that same connection, which it also shares through a
 * thread-local that updateStateStatus reads. Each getInstance call also submits an asynchronous
 * cleanup job that ages out and deletes stale rows.
 */
package com.me.idps.core.oauth;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UserAgent;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.dmj.core.asynch.AsyncExecReq;
import com.me.dmj.core.asynch.ExecutionService;
import com.me.dmj.core.asynch.ThreadPoolExecutorModel;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjCoreErr;
import com.me.dmj.core.factory.DmFactoryKeys;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.factory.DmSingletonIndicator;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.IdpOauthCoreErr;
import com.me.idps.core.oauth.model.State;
import com.me.idps.core.util.DirectoryQueryutil;
import com.me.idps.core.util.DirectoryUtil;
import com.me.idps.core.util.IdpsUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Singleton obtained through DmFactoryProvider; the private constructor keeps callers on
 * getInstance. Its mutable state is the lazily cached re-integration criteria, and it holds a
 * DBUtil used for row counts.
 */
public final class OauthStateGenerator implements DmSingletonIndicator {

	private OauthStateGenerator() {
	}

	/**
	 * Every call, not just the first, queues the cleanup job in the finally block once an instance
	 * is obtained. If the factory throws, the exception propagates and nothing is queued. Errors
	 * from queuing are swallowed inside cleanup, so they never reach callers.
	 */
	public static OauthStateGenerator getInstance() {
		OauthStateGenerator instance = null;
		try {
			instance = DmFactoryProvider.getSingletonInstance(OauthStateGenerator.class);
		} finally {
			if (instance != null) {
				instance.cleanup();
			}
		}
		return instance;
	}

	/**
	 * Used only by the cleanup job, to count EXPIRED_UNUSED rows before it picks a retention
	 * cutoff.
	 */
	private final DBUtil dbUtil = new DBUtil();

	/**
	 * Cache for getNegationOrReIntegCri; null until the first call builds it.
	 */
	private Criteria negationOfReIntegPurposeCri = null;

	/**
	 * Matches internal auth rows that either have no DOMAIN_ID or have a PURPOSE outside the
	 * re-integration purposes, which is every row except a domain-bound re-integration request.
	 * The purpose list is read only on the first call, and the same Criteria object is returned
	 * afterwards, so later changes to that list are not picked up.
	 */
	public Criteria getNegationOrReIntegCri() {
		if (negationOfReIntegPurposeCri == null) {
			List<OauthState> reAuthPurposes = IdpsUtil.getOauthReIntegPurposes();

			// Purposes are copied into an Integer array because the NOT_IN criteria compares
			// against the integer PURPOSE column; one array slot per re-integration purpose.
			Integer[] reAuthPurposeInts = new Integer[reAuthPurposes.size()];
			for (int i = 0; i < reAuthPurposeInts.length; i++) {
				reAuthPurposeInts[i] = (int) reAuthPurposes.get(i).getPurpose();
			}

			negationOfReIntegPurposeCri = new Criteria(Column.getColumn("OAuthInternalAuthGen", "DOMAIN_ID"), null, QueryConstants.EQUAL)
					.or(new Criteria(Column.getColumn("OAuthInternalAuthGen", "PURPOSE"), reAuthPurposeInts, QueryConstants.NOT_IN));
		}

		return negationOfReIntegPurposeCri;
	}

	/**
	 * Writes the literal string "null" for a null value. org.json's JSONObject.put with a null
	 * value removes the key instead of storing it, which would silently drop the field from the
	 * log line.
	 */
	private void putIntoLogMsg(JSONObject logMsg, String key, Object value) {
		logMsg.put(key, value == null ? "null" : value);
	}

	/**
	 * Changes one OAuthStateKey row, found by ID, but only if the internal auth request it joins
	 * to through INTERNAL_ID is not a domain-bound re-integration request. The caller's extra
	 * criteria is ANDed in. A row count other than 1 is logged as a warning, not thrown. So an
	 * update that touches no row (already validated, excluded purpose or missing key) still
	 * returns the given state unchanged.
	 */
	private State updateStateStatus0(Object connection, State state, Long oauthStateKeyId, HashMap<String, Object> updateMap, Criteria criteria) throws Exception {
		Criteria baseCri = getNegationOrReIntegCri().and(new Criteria(Column.getColumn("OAuthStateKey", "ID"), oauthStateKeyId, QueryConstants.EQUAL));

		UpdateQuery updateQuery = new UpdateQueryImpl("OAuthStateKey");
		updateQuery.addJoin(new Join("OAuthStateKey", "OAuthInternalAuthGen", new String[] { "INTERNAL_ID" }, new String[] { "ID" }, Join.INNER_JOIN));
		updateQuery.setCriteria(IdpsUtil.andCriteria(criteria, baseCri));

		// VALUE is cleared, and STATUS is EXPIRED_USED unless the caller's map gives the status.
		updateQuery.setUpdateColumn("VALUE", null);
		updateQuery.setUpdateColumn("STATUS", OauthStatekeyStatus.EXPIRED_USED.getStatus());

		// Caller entries are applied after the defaults, so a STATUS in updateMap replaces
		// EXPIRED_USED. For example, the success path passes VALIDATED together with a
		// VALIDATED_AT timestamp.
		Set<Map.Entry<String, Object>> entrySet = updateMap.entrySet();
		for (Map.Entry<String, Object> entry : entrySet) {
			updateQuery.setUpdateColumn(entry.getKey(), entry.getValue());
		}

		int numRowsUpdated;
		// With a null connection the update runs on its own. Otherwise it runs inside the caller's
		// open transaction, which is how the validation path updates the very row it has locked
		// before committing.
		if (connection == null) {
			numRowsUpdated = DirectoryQueryutil.executeUpdateQuery(updateQuery, false);
		} else {
			numRowsUpdated = DirectoryQueryutil.executeUpdateQuery((Connection) connection, updateQuery, false);
		}

		if (numRowsUpdated != 1) {
			IDPSlogger.OAUTH.log(Level.WARNING, "num Of Internal Auth gen rows marked as expired and used:{0} for {1}", new Object[] { numRowsUpdated, updateQuery });
		}

		return state;
	}

	/**
	 * Returns null and changes nothing when the key id is null or not positive. The connection is
	 * chosen in this order: the one passed in, then the one isStateValidPriv stored in
	 * RowLockingConnectionThreadLocale for this thread, then none.
	 */
	public State updateStateStatus(Object connection, State state, Long oauthStateKeyId, HashMap<String, Object> updateMap, Criteria criteria) throws Exception {// NO OUT LINT
		if (oauthStateKeyId != null && oauthStateKeyId > 0L) {
			if (connection == null) {
				connection = RowLockingConnectionThreadLocale.getConnectionTl();
			}

			// With no transaction on this thread, the update is submitted to the oauthCleanup pool
			// and this thread waits on getResult, so the caller still gets the state back
			// synchronously.
			if (connection == null) {
				AsyncExecReq<State> asyncExecReq = new AsyncExecReq<State>(IdpTpeId.getInstance().oauthCleanup, Boolean.TRUE) {
					@Override
					public State processData() throws Exception {
						return updateStateStatus0(null, state, oauthStateKeyId, updateMap, criteria);
					}
				};

				ExecutionService.executeAsynchronously(asyncExecReq);
				return (State) asyncExecReq.getResult();
			}

			return updateStateStatus0(connection, state, oauthStateKeyId, updateMap, criteria);

		}

		return null;
	}

	/**
	 * Starts an OAuth round trip for the requestor. Any AVAILABLE keys of the same user are first
	 * moved to EXPIRED_UNUSED, so keys issued to that user earlier can no longer pass validation;
	 * requestors without a user id skip that step. The given oauthParam is filled with "state" and
	 * "nonce" and returned as the same object.
	 */
	public JSONObject generateOneUseStateKey(SecurityRequestWrapper srw, OauthUrlRequestor our, JSONObject oauthParam) throws Exception {
		IDPSlogger.OAUTH.log(Level.INFO, "fetching one use state-key for : {0}", new Object[] { our });
		Long userID = our.getUserId();
		if (userID != null) {
			UpdateQuery updateQuery = new UpdateQueryImpl("OAuthStateKey");
			updateQuery.setCriteria(new Criteria(Column.getColumn("OAuthStateKey", "USER_ID"), userID, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("OAuthStateKey", "STATUS"), OauthStatekeyStatus.AVAILABLE.getStatus(), QueryConstants.EQUAL)));

			updateQuery.setUpdateColumn("STATUS", OauthStatekeyStatus.EXPIRED_UNUSED.getStatus());
			int numOfRowsUpdated = DirectoryQueryutil.executeUpdateQuery(updateQuery, false);
			if (numOfRowsUpdated > 0) {
				IDPSlogger.OAUTH.log(Level.INFO, "expired {0} states for {1} user", new Object[] { numOfRowsUpdated, String.valueOf(userID) });
			}
		}

		// The caller's current IP and user agent go to produce, which compares them with the
		// values the requestor recorded.
		String ip = srw.getRemoteUserIPAddr();

		UserAgent userAgent = srw.getUserAgent();
		String userAgentStr = userAgent.toString();
		State state = produce(our, ip, userAgentStr);

		oauthParam.put("state", state.getEncryptedKey());
		oauthParam.put("nonce", state.getEncryptedNonce());

		// The encrypted key is also kept in the HTTP session under "state", alongside the copy
		// sent out in the OAuth parameters.
		srw.getSession().setAttribute("state", state.getEncryptedKey());

		return oauthParam;
	}

	/**
	 * Creates and persists one AVAILABLE key row for the requestor and returns a State built from
	 * it. The staging time is read once, so the row and the returned State carry the same
	 * STAGED_AT.
	 */
	private State produce(OauthUrlRequestor our, String ip, String userAgentStr) throws Exception {
		long stagedAt = System.currentTimeMillis();
		int purpose = our.getOauthState().getPurpose();
		{
			// Removes earlier key rows linked to the same internal request id, so a repeated
			// request replaces its key row instead of adding another. A nonzero count is logged as
			// a warning.
			DeleteQuery deleteQuery = new DeleteQueryImpl("OAuthStateKey");
			deleteQuery.setCriteria(new Criteria(Column.getColumn("OAuthStateKey", "INTERNAL_ID"), our.getId(), QueryConstants.EQUAL));

			int numOfStatesDeleted = DirectoryQueryutil.executeDeleteQuery(deleteQuery, false);
			if (numOfStatesDeleted > 0) {
				IDPSlogger.OAUTH.log(Level.WARNING, "numOfStatesDeleted:{0}", numOfStatesDeleted);
			}
		}

		boolean skipIpUserAgentValidation = false;

		List<OauthState> reIntegOauths = IdpsUtil.getOauthReIntegPurposes();
		// Domain-bound re-integration requests skip the IP and user-agent check. Every other
		// request needs an IP accepted by isIpValidationSucceeded and exactly the user-agent
		// string the requestor recorded. Otherwise badRequest is thrown before the new row is
		// inserted, although the earlier rows are already deleted by then.
		if (our.getDomainId() != null && reIntegOauths.contains(our.getOauthState())) {
			skipIpUserAgentValidation = true;
		}

		if (!skipIpUserAgentValidation) {
			{
				boolean ipValidationSucceeded = OauthUrlRequestor.isIpValidationSucceeded(ip, our.getIp());
				if (!ipValidationSucceeded || !(userAgentStr.equals(our.getUserAgentStr()))) {
					throw new DmjAPIException(DmjCoreErr.getInstance().badRequest);
				}
			}
		}

		// NONCE is a fresh random UUID and VALIDATED_AT starts null. The success update later
		// requires VALIDATED_AT to still be null, so a row can be marked VALIDATED only once.
		Row row = new Row("OAuthStateKey");
		row.set("IP", ip);
		row.set("PURPOSE", purpose);
		row.set("VALIDATED_AT", null);
		row.set("STAGED_AT", stagedAt);
		row.set("INTERNAL_ID", our.getId());
		row.set("USER_ID", our.getUserId());
		row.set("USER_AGENT", userAgentStr);
		row.set("DOMAIN_ID", our.getDomainId());
		// CLIENT_ID stores the requestor's domain type; doPrelimValidations later compares it with
		// DMDomain.CLIENT_ID.
		row.set("CLIENT_ID", our.getDomainType());
		row.set("CUSTOMER_ID", our.getCustomerId());
		row.set("NONCE", UUID.randomUUID().toString());
		row.set("STATUS", OauthStatekeyStatus.AVAILABLE.getStatus());

		DataObject dobj = IdpsUtil.getPersistenceLite().constructDataObject();
		dobj.addRow(row);
		IdpsUtil.getPersistenceLite().add(dobj);
		IDPSlogger.OAUTH.log(Level.INFO, "produced : {0} for {1}", new Object[] { row, our });

		// The State's id and nonce are read back from the row after the add. doPrelimValidations
		// later compares that id and nonce with the stored row.
		return State.newBuilder().setStagedAt(stagedAt).setDomainId(our.getDomainId()).setOauthState(our.getOauthState()).setDomainType(our.getDomainType())
				.setStateId((Long) row.get("ID")).setNonce((String) row.get("NONCE")).setAdditionalParams(our.getAdditionalParams()).build();
	}

	/**
	 * Validates a presented state against its stored row inside one database transaction. The key
	 * row is selected on a non-autocommit connection, with FOR UPDATE OF OAuthStateKey on
	 * Postgres. The outcome is one of: no row gives oauthStateValidationFailed; a status other
	 * than AVAILABLE gives oauthStateSessionExpired; an exception rolls back, marks the key
	 * EXPIRED_USED and gives oauthStateValidationFailed; success marks it VALIDATED. The finally
	 * block commits and closes any connection obtained, clears the thread-local and logs how long
	 * the lock was held.
	 */
	private State isStateValidPriv(State state, Long userId, Long oauthKeyId, HttpServletRequest srw, final JSONObject logMsg) {
		Connection connection = null;
		long oauthStateKeyValidationStart = System.currentTimeMillis();

		try {
			Long dmDomainId = state.getDomainId();

			Column idCol = Column.getColumn("OAuthStateKey", "ID");

			List<OauthState> reIntegOauths = IdpsUtil.getOauthReIntegPurposes();

			// Join condition for the LEFT JOIN to DMDomain: the domain must equal the state's
			// domain id and agree with the key row on domain, client and customer. A mismatching
			// domain therefore leaves the DMDomain columns empty instead of dropping the key row.
			Criteria dmDomainCri = (new Criteria(Column.getColumn("OAuthStateKey", "DOMAIN_ID"), dmDomainId, QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn("OAuthStateKey", "DOMAIN_ID"), Column.getColumn("DMDomain", "DOMAIN_ID"), QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn("OAuthStateKey", "CLIENT_ID"), Column.getColumn("DMDomain", "CLIENT_ID"), QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn("OAuthStateKey", "CUSTOMER_ID"), Column.getColumn("DMDomain", "CUSTOMER_ID"), QueryConstants.EQUAL));

			Criteria criteria = new Criteria(idCol, oauthKeyId, QueryConstants.EQUAL);

			Criteria oauthUserCri = new Criteria(Column.getColumn("OAuthStateKey", "USER_ID"), userId, QueryConstants.EQUAL);

			Criteria loginMappingUserCri = new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), userId, QueryConstants.EQUAL);

			// With a user id, the key row must belong to that user, except for domain-bound
			// re-integration states, which skip this filter. In MSP mode a customer-mapping row
			// for that user is also required. Without a user id, only the key id filters the
			// select.
			if (userId != null) {
				if (dmDomainId == null || !reIntegOauths.contains(state.getOauthState())) {
					criteria = criteria.and(oauthUserCri);
				}

				if (CustomerInfoUtil.getInstance().isMSP()) {
					criteria = criteria.and(loginMappingUserCri);
				}
			}

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OAuthStateKey"));
			selectQuery.addJoin(new Join("OAuthStateKey", "DMDomain", dmDomainCri, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("DMDomain", "DMDomainSyncDetails", new String[] { "DOMAIN_ID" }, new String[] { "DM_DOMAIN_ID" }, Join.LEFT_JOIN));

			// For domain-bound re-integration states the mapping table is joined on customer only;
			// in every other case it is joined on both user and customer.
			if (CustomerInfoUtil.getInstance().isMSP()) {
				if (dmDomainId != null && reIntegOauths.contains(state.getOauthState())) {
					selectQuery.addJoin(new Join("OAuthStateKey", "LoginUserCustomerMapping", new String[] { "CUSTOMER_ID" }, new String[] { "CUSTOMER_ID" }, Join.LEFT_JOIN));
				} else {
					selectQuery.addJoin(
							new Join("OAuthStateKey", "LoginUserCustomerMapping", new String[] { "USER_ID", "CUSTOMER_ID" }, new String[] { "DC_USER_ID", "CUSTOMER_ID" }, Join.LEFT_JOIN));
				}
			}

			selectQuery.setCriteria(criteria);

			selectQuery.addSelectColumn(Column.getColumn("DMDomain", "DOMAIN_ID"));
			selectQuery.addSelectColumn(Column.getColumn("DMDomain", "CLIENT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("DMDomain", "CUSTOMER_ID"));
			selectQuery.addSelectColumn(idCol);
			selectQuery.addSelectColumn(Column.getColumn("OAuthStateKey", "IP"));
			selectQuery.addSelectColumn(Column.getColumn("OAuthStateKey", "STATUS"));
			selectQuery.addSelectColumn(Column.getColumn("OAuthStateKey", "NONCE"));
			selectQuery.addSelectColumn(Column.getColumn("OAuthStateKey", "PURPOSE"));
			selectQuery.addSelectColumn(Column.getColumn("OAuthStateKey", "USER_ID"));
			selectQuery.addSelectColumn(Column.getColumn("OAuthStateKey", "CLIENT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("OAuthStateKey", "STAGED_AT"));
			selectQuery.addSelectColumn(Column.getColumn("OAuthStateKey", "DOMAIN_ID"));
			selectQuery.addSelectColumn(Column.getColumn("OAuthStateKey", "USER_AGENT"));
			selectQuery.addSelectColumn(Column.getColumn("OAuthStateKey", "CUSTOMER_ID"));
			selectQuery.addSelectColumn(Column.getColumn("DMDomainSyncDetails", "DM_DOMAIN_ID"));
			selectQuery.addSelectColumn(Column.getColumn("DMDomainSyncDetails", "FETCH_STATUS"));

			if (CustomerInfoUtil.getInstance().isMSP()) {
				selectQuery.addSelectColumn(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"));
				selectQuery.addSelectColumn(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"));
			}

			String selectQueryStr = RelationalAPI.getInstance().getSelectSQL(selectQuery);
			// The row lock is requested only on Postgres; other databases run the plain select
			// with no FOR UPDATE clause.
			if (DBUtil.getActiveDBName().equalsIgnoreCase("postgres")) {
				selectQueryStr += " FOR UPDATE OF OAuthStateKey";
			}

			// Autocommit is turned off so the lock and the later status update form one
			// transaction. The connection is also stored for this thread, so any updateStateStatus
			// call made here with a null connection uses it.
			connection = RelationalAPI.getInstance().getConnection();
			connection.setAutoCommit(false);
			RowLockingConnectionThreadLocale.setConnectionTl(connection);
			IDPSlogger.OAUTH.log(Level.INFO, "obtaining row level lock on {0}", "OAuthStateKey");
			DataObject dObj = IdpsUtil.execSelectQuery(connection, selectQuery, selectQueryStr, IDPSlogger.OAUTH);
			IDPSlogger.OAUTH.log(Level.INFO, "got {0} for state validation of {1}", new Object[] { dObj, IdpsUtil.getPrettyJSON(logMsg) });

			// An empty result, from a wrong id or unmet user or customer filters, goes straight to
			// the finally block and then to the validation-failed return at the end.
			if (!dObj.isEmpty()) {
				Row dmDomainRow = dObj.getRow("DMDomain");
				Row oauthStateKeyRow = dObj.getFirstRow("OAuthStateKey");
				Row dmDomainSyncDetails = dObj.getRow("DMDomainSyncDetails");

				{
					// A key that is already VALIDATED or expired is rejected without changing its
					// row; the finally block still commits, which releases the lock.
					Integer status = (Integer) oauthStateKeyRow.get("STATUS");
					if (!status.equals(OauthStatekeyStatus.AVAILABLE.getStatus())) {
						return state.toBuilder().setValidationErr(new DmjAPIException(IdpOauthCoreErr.getInstance().oauthStateSessionExpired)).buildFinal();
					}
				}

				Criteria loginUserCustCri = null;

				// In MSP mode, builds the filter that doPrelimValidations uses to find the
				// customer-mapping row. It combines the key's customer, when present, with the
				// caller's user id, or with the key row's own user id when no caller user is
				// given.
				if (CustomerInfoUtil.getInstance().isMSP()) {
					Long oauthCustId = (Long) oauthStateKeyRow.get("CUSTOMER_ID");
					if (oauthCustId != null) {
						loginUserCustCri = new Criteria(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"), oauthCustId, QueryConstants.EQUAL);
					}

					if (userId != null) {
						loginUserCustCri = IdpsUtil.andCriteria(loginUserCustCri, loginMappingUserCri);
					} else {
						Long oauthUserId = (Long) oauthStateKeyRow.get("USER_ID");
						loginUserCustCri = IdpsUtil.andCriteria(loginUserCustCri,
								new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), oauthUserId, QueryConstants.EQUAL));
					}
				}

				Long stagedAt = (Long) oauthStateKeyRow.get("STAGED_AT");
				// PURPOSE is narrowed to a byte to look up the OauthState that runs the
				// purpose-specific checks. Elapsed time is whole seconds since staging, truncated:
				// a key staged 90,500 ms ago gives 90.
				byte purpose = ((Integer) oauthStateKeyRow.get("PURPOSE")).byteValue();
				OauthState oauthState = OauthUtil.getInstance().getOauthState(purpose);
				long elapsedTime = TimeUnit.MILLISECONDS.toSeconds((System.currentTimeMillis() - stagedAt));
				IDPSlogger.OAUTH.log(Level.INFO, "elapsedTime:{0},purpose:{1}", new Object[] { elapsedTime, purpose });

				// do pre-lim state validation
				state = doPrelimValidations(state, dmDomainRow, oauthStateKeyRow, dObj, loginUserCustCri, userId, srw);

				// do remainder validation
				state = oauthState.validate(state, dmDomainSyncDetails, elapsedTime);

				// Success sets VALIDATED with a timestamp, and only where VALIDATED_AT is still
				// null. A second validation of the same key therefore updates no row and only logs
				// the count warning.
				HashMap<String, Object> updateMap = new HashMap<>();
				updateMap.put("VALIDATED_AT", System.currentTimeMillis());
				updateMap.put("STATUS", OauthStatekeyStatus.VALIDATED.getStatus());

				return updateStateStatus(connection, state, oauthKeyId, updateMap, new Criteria(Column.getColumn("OAuthStateKey", "VALIDATED_AT"), null, QueryConstants.EQUAL));
			}
		} catch (Exception e) {
			// Failure path: roll back whatever this transaction did, then expire the key as
			// EXPIRED_USED so it cannot be tried again. When a connection was obtained, the expiry
			// runs on it and the finally block commits it. Otherwise updateStateStatus falls back
			// to the thread-local or the async pool. A failure while expiring is only logged.
			IDPSlogger.OAUTH.log(Level.SEVERE, null, e);
			try {
				if (connection != null) {
					IDPSlogger.OAUTH.log(Level.INFO, "rolling back changes done on obtained row level lock on {0}", "OAuthStateKey");
					connection.rollback();
					IDPSlogger.OAUTH.log(Level.INFO, "rolled back changes done on obtained row level lock on {0}", "OAuthStateKey");
				}
			} catch (Exception ex1) {
				IDPSlogger.ERR.log(Level.SEVERE, "exception in rolling back connection", ex1);
			}

			try {
				HashMap<String, Object> updateMap = new HashMap<>();
				updateMap.put("VALIDATED_AT", System.currentTimeMillis());
				updateMap.put("STATUS", OauthStatekeyStatus.EXPIRED_USED.getStatus());
				updateStateStatus(connection, state, oauthKeyId, updateMap, null);
			} catch (Exception en) {
				IDPSlogger.OAUTH.log(Level.SEVERE, "exception expiring the state", en);
			}

		} finally {
			// Each cleanup step has its own try block, so a failed commit still lets the
			// connection close and the thread-local clear. A thread-local left set would hand this
			// closed connection to later updateStateStatus calls on the same thread.
			try {
				try {
					if (connection != null) {
						IDPSlogger.OAUTH.log(Level.INFO, "committing changes done on obtained row level lock on {0}", "OAuthStateKey");
						connection.commit();
						IDPSlogger.OAUTH.log(Level.INFO, "committed changes done on obtained row level lock on {0}", "OAuthStateKey");
					}
				} catch (Exception e) {
					IDPSlogger.OAUTH.log(Level.SEVERE, null, e);
				}
				try {
					if (connection != null) {
						IDPSlogger.OAUTH.log(Level.INFO, "closing connection changes done on obtained row level lock on {0}", "OAuthStateKey");
						connection.close();
						IDPSlogger.OAUTH.log(Level.INFO, "closed connection changes done on obtained row level lock on {0}", "OAuthStateKey");
					}
				} catch (Exception e) {
					IDPSlogger.OAUTH.log(Level.SEVERE, null, e);
				}
				try {
					RowLockingConnectionThreadLocale.clearConnectionTl();
				} catch (Exception e) {
					IDPSlogger.OAUTH.log(Level.SEVERE, null, e);
				}
			} catch (Exception e) {
				IDPSlogger.OAUTH.log(Level.SEVERE, "exception closing the connection", e);
			}
			long oauthStateKeyValidationEnd = System.currentTimeMillis();
			IDPSlogger.OAUTH.log(Level.INFO, "oauthStateKey validation row level lock duration : {0}", DirectoryUtil.formatDurationMS(oauthStateKeyValidationEnd - oauthStateKeyValidationStart));
		}

		// Reached when no row matched or after the exception path; the state is returned carrying
		// oauthStateValidationFailed instead of an exception being thrown.
		return state.toBuilder().setValidationErr(new DmjAPIException(IdpOauthCoreErr.getInstance().oauthStateValidationFailed)).buildFinal();
	}

	/**
	 * Runs the locked validation either inline or on the oauthValidation pool, when the aerApi
	 * singleton reports isAsyncExecRequiredForSynch; in the pool case the calling thread waits for
	 * the result. isStateValidPriv reports its own failures in the returned state. Exceptions that
	 * escape here instead first expire the key as EXPIRED_USED with no shared connection, and are
	 * then rethrown.
	 */
	State isStateValid(Long userId, final State state, final SecurityRequestWrapper srw, final JSONObject logMsg) throws Exception {// NO OUT LINT
		final Long oauthKeyId = state.getStateId();
		try {
			putIntoLogMsg(logMsg, "ID", oauthKeyId);
			IDPSlogger.OAUTH.log(Level.INFO, "{0}", IdpsUtil.getPrettyJSON(logMsg));

			if (DmFactoryProvider.getSingletonInstance(DmFactoryKeys.getInstance().aerApi).isAsyncExecRequiredForSynch()) {
				AsyncExecReq<State> aer = new AsyncExecReq<State>(IdpTpeId.getInstance().oauthValidation, Boolean.TRUE) {
					@Override
					public State processData() throws DmjAPIException {
						return isStateValidPriv(state, userId, oauthKeyId, srw, logMsg);
					}

					@Override
					public Boolean isSetOrg() {
						return true;
					}
				};
				aer.setPartitionFeed(oauthKeyId);
				ExecutionService.executeAsynchronously(aer);

				return (State) aer.getResult();
			}

			return isStateValidPriv(state, userId, oauthKeyId, srw, logMsg);
		} catch (Exception e) {

			try {
				HashMap<String, Object> updateMap = new HashMap<>();
				updateMap.put("VALIDATED_AT", System.currentTimeMillis());
				updateMap.put("STATUS", OauthStatekeyStatus.EXPIRED_USED.getStatus());
				updateStateStatus(null, state, oauthKeyId, updateMap, null);
			} catch (Exception en) {
				IDPSlogger.OAUTH.log(Level.SEVERE, "exception expiring the state", en);
			}

			throw e;
		}
	}

	/**
	 * Cross-checks the locked key row against the caller and the current request. Any failure
	 * throws, and isStateValidPriv turns that into a rollback and EXPIRED_USED. A row without
	 * CUSTOMER_ID is always rejected with badRequest. On success the state is rebuilt with the
	 * row's customer, domain and client id.
	 */
	private State doPrelimValidations(State state, Row dmDomainRow, Row oauthStateKeyRow, DataObject dObj, Criteria loginUserCustCri, Long userId, HttpServletRequest request)
			throws DataAccessException {
		String ip = (String) oauthStateKeyRow.get("IP");
		long oauthStateId = (Long) oauthStateKeyRow.get("ID");
		String oauthNonce = (String) oauthStateKeyRow.get("NONCE");
		Long oauthUserId = (Long) oauthStateKeyRow.get("USER_ID");
		Long oauthDomainId = (Long) oauthStateKeyRow.get("DOMAIN_ID");
		String userAgentStr = (String) oauthStateKeyRow.get("USER_AGENT");
		Long oauthCustomerId = (Long) oauthStateKeyRow.get("CUSTOMER_ID");
		Integer oauthClientId = (Integer) oauthStateKeyRow.get("CLIENT_ID");

		Long nonNullAuthorizedUserId = null;
		IDPSlogger.OAUTH.log(Level.INFO, "pre-lim validations oauthCustomerId:{0}", String.valueOf(oauthCustomerId));

		if (oauthCustomerId != null) {
			Long nonNullCustId = oauthCustomerId;
			IDPSlogger.OAUTH.log(Level.INFO, "pre-lim validations nonNullCustId:{0}", String.valueOf(nonNullCustId));
			IDPSlogger.OAUTH.log(Level.INFO, "pre-lim validations userId:{0},oauthUserId:{1}", new Object[] { String.valueOf(userId), String.valueOf(oauthUserId) });

			// Resolves one authorized user. It takes whichever of the caller and the key-row user
			// is present, the shared value when both match, and null when neither is present; both
			// present and different is a badRequest. For example, caller 7 with row user null
			// gives 7, and caller 7 with row user 9 throws.
			if (userId != null && oauthUserId == null) {
				nonNullAuthorizedUserId = userId;
			} else if (userId == null && oauthUserId != null) {
				nonNullAuthorizedUserId = oauthUserId;
			} else if (userId != null && oauthUserId != null) {
				if (!userId.equals(oauthUserId)) {
					throw new DmjAPIException(DmjCoreErr.getInstance().badRequest);
				}
				nonNullAuthorizedUserId = oauthUserId;
			}

			IDPSlogger.OAUTH.log(Level.INFO, "pre-lim validations nonNullAuthorizedUserId:{0}", String.valueOf(nonNullAuthorizedUserId));

			// In MSP mode a resolved user must have a LoginUserCustomerMapping row for the key's
			// customer, also matching loginUserCustCri, among the rows already loaded in dObj;
			// otherwise unauthorized is thrown. No extra query is issued.
			if (nonNullAuthorizedUserId != null && CustomerInfoUtil.getInstance().isMSP()) {
				// check if user is authorized for given cust
				Criteria criteria = (new Criteria(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"), nonNullCustId, QueryConstants.EQUAL))
						.and(new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), nonNullAuthorizedUserId, QueryConstants.EQUAL));

				criteria = IdpsUtil.andCriteria(loginUserCustCri, criteria);

				IDPSlogger.OAUTH.log(Level.INFO, "doing user-cust pre-lim authorization validation with {0}", criteria);
				Row row = dObj.getRow("LoginUserCustomerMapping", criteria);
				IDPSlogger.OAUTH.log(Level.INFO, "got row : {0} for user-cust pre-lim authorization validation", row);

				if (row == null) {
					IDPSlogger.OAUTH.log(Level.INFO, "pre-lim validations nonNullAuthorizedUserId:{0} not authorized for nonNullCustId:{1}",
							new Object[] { String.valueOf(nonNullAuthorizedUserId), String.valueOf(nonNullCustId) });
					throw new DmjAPIException(DmjCoreErr.getInstance().unauthorized);
				}
			} else {
				IDPSlogger.OAUTH.log(Level.INFO, "pre-lim validations user-cust authorization validation not required");
			}

			// When a DMDomain row was joined, it must agree with the key row on customer,
			// CLIENT_ID and DOMAIN_ID. The state's domain id, if set, must also be that domain;
			// each mismatch is a badRequest. Without a DMDomain row these checks are skipped.
			if (dmDomainRow != null) {
				Long dmDomainId = (Long) dmDomainRow.get("DOMAIN_ID");
				Long dmDomainCustomerId = (Long) dmDomainRow.get("CUSTOMER_ID");
				Integer dmDomainClientId = (Integer) dmDomainRow.get("CLIENT_ID");

				IDPSlogger.OAUTH.log(Level.INFO, "pre-lim validations dmDomainCustomerId:{0},nonNullCustId:{1}", new Object[] { String.valueOf(dmDomainCustomerId), String.valueOf(nonNullCustId) });
				if (!dmDomainCustomerId.equals(nonNullCustId)) {
					throw new DmjAPIException(DmjCoreErr.getInstance().badRequest);
				}

				IDPSlogger.OAUTH.log(Level.INFO, "pre-lim validations oauthClientId:{0},dmDomainClientId:{1}", new Object[] { String.valueOf(oauthClientId), String.valueOf(dmDomainClientId) });
				if (!oauthClientId.equals(dmDomainClientId)) {
					throw new DmjAPIException(DmjCoreErr.getInstance().badRequest);
				}

				IDPSlogger.OAUTH.log(Level.INFO, "pre-lim validations dmDomainId:{0},oauthDomainId:{1}", new Object[] { String.valueOf(dmDomainId), String.valueOf(oauthDomainId) });
				if (!dmDomainId.equals(oauthDomainId)) {
					throw new DmjAPIException(DmjCoreErr.getInstance().badRequest);
				}

				Long stateDomainId = state.getDomainId();
				IDPSlogger.OAUTH.log(Level.INFO, "pre-lim validations dmDomainId:{0},stateDomainId:{1}", new Object[] { String.valueOf(dmDomainId), String.valueOf(stateDomainId) });

				if (stateDomainId != null && !dmDomainId.equals(stateDomainId)) {
					throw new DmjAPIException(DmjCoreErr.getInstance().badRequest);
				}
			}

			// The callback request must come from exactly the stored IP and user-agent string.
			// Unlike produce, there is no re-integration exemption here, and the IP is compared
			// with equals rather than isIpValidationSucceeded.
			SecurityRequestWrapper srw = SyMUtil.getInstance().getSecurityRequestWrapper(request);
			String remoteIp = srw.getRemoteUserIPAddr();
			String remoteUserAgentStr = srw.getUserAgent().toString();
			if (ip.equals(remoteIp)) {
				if (userAgentStr.equals(remoteUserAgentStr)) {
					IDPSlogger.OAUTH.log(Level.INFO, "2 ip and userAgent have tallied");
					Long stateId = state.getStateId();
					String stateNonce = state.getNonce();
					// The row was selected by this same state id, so these are consistency checks.
					// A nonce or id mismatch logs both values and raises internalServerError
					// rather than badRequest.
					if (!stateNonce.equals(oauthNonce)) {
						IDPSlogger.OAUTH.log(Level.SEVERE, "mismatch in stateNonce:{0} and dbNonce:{1}", new Object[] { stateNonce, oauthNonce });
						throw new DmjAPIException(DmjCoreErr.getInstance().internalServerError);
					}

					if (!stateId.equals(oauthStateId)) {
						IDPSlogger.OAUTH.log(Level.SEVERE, "mismatch in stateId:{0} and oauthStateId:{1}", new Object[] { stateId, oauthStateId });
						throw new DmjAPIException(DmjCoreErr.getInstance().internalServerError);
					}

					// Customer, domain and domain type in the returned state come from the stored
					// row, not from the presented state.
					return state.toBuilder().setCustId(nonNullCustId).setDomainId(oauthDomainId).setDomainType(oauthClientId).buildFinal();
				}
			}

			throw new DmjAPIException(DmjCoreErr.getInstance().badRequest);
		}

		throw new DmjAPIException(DmjCoreErr.getInstance().badRequest);
	}

	/**
	 * Public entry for callback validation. It records the user and the encrypted key in a JSON
	 * log object, with null shown as "null", and passes that object into the State builder along
	 * with the key, the user and the request.
	 */
	public State isStateValid(Long userId, String encStateKey, SecurityRequestWrapper srw) throws Exception {
		JSONObject logMsg = new JSONObject();
		putIntoLogMsg(logMsg, "userID", userId);
		putIntoLogMsg(logMsg, "encStateKey", encStateKey);

		IDPSlogger.OAUTH.log(Level.INFO, "doing state validation for {0}", new Object[] { IdpsUtil.getPrettyJSON(logMsg) });
		return State.newBuilder().buildFromEncryptedKeyAndValidate(encStateKey, userId, srw, logMsg);
	}

	/**
	 * Builds the periodic cleanup task. A run deletes finished internal requests and expires stale
	 * UNUSED requests and AVAILABLE keys. It then deletes expired-unused rows past a cutoff that
	 * moves closer to now as the backlog grows. Three steps use getNegationOrReIntegCri and so
	 * leave domain-bound re-integration requests alone: the EXPIRED_USED join delete, the UNUSED
	 * expiry and the EXPIRED_UNUSED join delete. The other steps do not filter by purpose.
	 */
	private AsyncExecReq<Object> getCleanupAer(ThreadPoolExecutorModel threadPoolExecutorModel) {
		return new AsyncExecReq<Object>(threadPoolExecutorModel) {

			// Larger backlogs shorten retention: above 5000 rows, 30 seconds; 2001 to 5000, one
			// minute; 1001 to 2000, two minutes; otherwise an hour. Example: 1500 rows picks the
			// two-minute mark.
			private long getDelTime(int numOfRows, long aHalfMinAgoTime, long aMinAgoTime, long twoMinAgoTime, long aHrAgoTime) {
				long delTime = aHrAgoTime;
				if (numOfRows > 5000) {
					delTime = aHalfMinAgoTime;
				} else if (numOfRows > 2000) {
					delTime = aMinAgoTime;
				} else if (numOfRows > 1000) {
					delTime = twoMinAgoTime;
				}

				return delTime;
			}

			@Override
			public Object processData() throws Exception {
				// The four cutoffs are computed once per run, each from its own clock read. For
				// example, at now = 10,000,000 ms the one-minute mark is 9,940,000 and the
				// one-hour mark is 6,400,000.
				long aHalfMinAgoTime = System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(30);
				long aMinAgoTime = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(1);
				long twoMinAgoTime = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(2);
				long aHrAgoTime = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1);

				// clean up internal authentication requests
				{
					// Internal requests whose state key reached VALIDATED are deleted whatever
					// their purpose or domain.
					DeleteQuery deleteQuery = new DeleteQueryImpl("OAuthInternalAuthGen");
					deleteQuery.addJoin(new Join("OAuthInternalAuthGen", "OAuthStateKey", new String[] { "ID" }, new String[] { "INTERNAL_ID" }, Join.INNER_JOIN));
					
					deleteQuery.setCriteria(new Criteria(Column.getColumn("OAuthStateKey", "STATUS"), OauthStatekeyStatus.VALIDATED.getStatus(), QueryConstants.EQUAL));

					int numOfRowsDeleted = DirectoryQueryutil.executeDeleteQuery(deleteQuery, false);
					IDPSlogger.OAUTH.log(Level.INFO, "{0} numOfRowsDeletedAA:{1} for {2}", new Object[] { "OAuthInternalAuthGen", numOfRowsDeleted, deleteQuery });
				}

				{
					// Internal requests whose key is EXPIRED_USED are deleted, except domain-bound
					// re-integration ones.
					DeleteQuery deleteQuery = new DeleteQueryImpl("OAuthInternalAuthGen");
					deleteQuery.addJoin(new Join("OAuthInternalAuthGen", "OAuthStateKey", new String[] { "ID" }, new String[] { "INTERNAL_ID" }, Join.INNER_JOIN));
					deleteQuery.setCriteria(getNegationOrReIntegCri().and(new Criteria(Column.getColumn("OAuthStateKey", "STATUS"), OauthStatekeyStatus.EXPIRED_USED.getStatus(), QueryConstants.EQUAL)));

					int numOfRowsDeleted = DirectoryQueryutil.executeDeleteQuery(deleteQuery, false);
					IDPSlogger.OAUTH.log(Level.INFO, "{0} numOfRowsDeletedAB:{1} for {2}", new Object[] { "OAuthInternalAuthGen", numOfRowsDeleted, deleteQuery });
				}

				{
					// This step has no join: it reads the internal table's own STATUS and compares
					// it with the OauthUrlRequestor.Builder constants, not the key status values.
					DeleteQuery deleteQuery = new DeleteQueryImpl("OAuthInternalAuthGen");
					deleteQuery.setCriteria(new Criteria(Column.getColumn("OAuthInternalAuthGen", "STATUS"), OauthUrlRequestor.Builder.EXPIRED_USED, QueryConstants.EQUAL));

					int numOfRowsDeleted = DirectoryQueryutil.executeDeleteQuery(deleteQuery, false);
					IDPSlogger.OAUTH.log(Level.INFO, "{0} numOfRowsDeletedB:{1} for {2}", new Object[] { "OAuthInternalAuthGen", numOfRowsDeleted, deleteQuery });
				}

				{
					// Stale internal requests matching the cached criteria are compared with the
					// one-minute mark and moved from UNUSED to EXPIRED_UNUSED with VALUE cleared; a
					// later block deletes EXPIRED_UNUSED rows.
					UpdateQuery updateQuery = new UpdateQueryImpl("OAuthInternalAuthGen");
					updateQuery.setCriteria(
							getNegationOrReIntegCri().and(new Criteria(Column.getColumn("OAuthInternalAuthGen", "REQUESTED_AT"), aMinAgoTime, QueryConstants.LESS_EQUAL)).and(new Criteria(Column.getColumn("OAuthInternalAuthGen", "STATUS"), OauthUrlRequestor.Builder.UNUSED, QueryConstants.EQUAL)));
					updateQuery.setUpdateColumn("VALUE", null);
					updateQuery.setUpdateColumn("STATUS", OauthUrlRequestor.Builder.EXPIRED_UNUSED);

					int numOfRowsUpdated = DirectoryQueryutil.executeUpdateQuery(updateQuery, false);

					IDPSlogger.OAUTH.log(Level.INFO, "{0} numOfRowsUpdateC:{1} for {2}", new Object[] { "OAuthInternalAuthGen", numOfRowsUpdated, updateQuery });
				}

				// clean up oauth state tracker
				{
					// AVAILABLE keys staged a minute or more before this run become EXPIRED_UNUSED
					// with VALUE cleared, after which they fail the AVAILABLE check. For example,
					// a key staged at 9,930,000 qualifies when the one-minute mark is 9,940,000.
					UpdateQuery updateQuery = new UpdateQueryImpl("OAuthStateKey");
					updateQuery.setCriteria(
							new Criteria(Column.getColumn("OAuthStateKey", "STAGED_AT"), aMinAgoTime, QueryConstants.LESS_EQUAL).and(new Criteria(Column.getColumn("OAuthStateKey", "STATUS"), OauthStatekeyStatus.AVAILABLE.getStatus(), QueryConstants.EQUAL)));
					updateQuery.setUpdateColumn("VALUE", null);
					updateQuery.setUpdateColumn("STATUS", OauthStatekeyStatus.EXPIRED_UNUSED.getStatus());

					int numOfRowsUpdated = DirectoryQueryutil.executeUpdateQuery(updateQuery, false);

					IDPSlogger.OAUTH.log(Level.INFO, "{0} numOfRowsUpdateD:{1} for {2}", new Object[] { "OAuthStateKey", numOfRowsUpdated, updateQuery });
				}

				{
					SelectQuery oauthStateExpiredUnusedQuery = new SelectQueryImpl(Table.getTable("OAuthStateKey"));
					oauthStateExpiredUnusedQuery.setCriteria(new Criteria(Column.getColumn("OAuthStateKey", "STATUS"), OauthStatekeyStatus.EXPIRED_UNUSED.getStatus(), QueryConstants.EQUAL));

					// The backlog count only chooses the cutoff through getDelTime. The delete
					// removes internal requests, joined through INTERNAL_ID, whose EXPIRED_UNUSED
					// key was staged at or before that cutoff, skipping domain-bound
					// re-integration ones. With 6000 such keys the cutoff is 30 seconds back.
					int numOfUnusedExpiredStateRows = dbUtil.getRecordCount(oauthStateExpiredUnusedQuery, "OAuthStateKey", "ID", false);
					IDPSlogger.OAUTH.log(Level.INFO, "numOfUnusedExpiredStateRows:{0}", numOfUnusedExpiredStateRows);

					if (numOfUnusedExpiredStateRows > 0) {
						long delTime = getDelTime(numOfUnusedExpiredStateRows, aHalfMinAgoTime, aMinAgoTime, twoMinAgoTime, aHrAgoTime);

						DeleteQuery deleteQuery = new DeleteQueryImpl("OAuthInternalAuthGen");
						deleteQuery.addJoin(new Join("OAuthInternalAuthGen", "OAuthStateKey", new String[] { "ID" }, new String[] { "INTERNAL_ID" }, Join.INNER_JOIN));
						deleteQuery.setCriteria(
								getNegationOrReIntegCri().and(new Criteria(Column.getColumn("OAuthStateKey", "STAGED_AT"), delTime, QueryConstants.LESS_EQUAL)).and(new Criteria(Column.getColumn("OAuthStateKey", "STATUS"), OauthStatekeyStatus.EXPIRED_UNUSED.getStatus(), QueryConstants.EQUAL)));

						int numOfRowsDeleted = DirectoryQueryutil.executeDeleteQuery(deleteQuery, false);
						IDPSlogger.OAUTH.log(Level.INFO, "{0} numOfRowsDeletedE:{1} for {2}", new Object[] { "OAuthInternalAuthGen", numOfRowsDeleted, deleteQuery });
					}
				}

				{
					SelectQuery oauthInternalExpiredUnusedQuery = new SelectQueryImpl(Table.getTable("OAuthInternalAuthGen"));
					oauthInternalExpiredUnusedQuery.setCriteria(new Criteria(Column.getColumn("OAuthInternalAuthGen", "STATUS"), OauthUrlRequestor.Builder.EXPIRED_UNUSED, QueryConstants.EQUAL));

					// The internal requests themselves follow the same scheme: count the
					// EXPIRED_UNUSED rows, pick the cutoff from that count, and delete those
					// requested at or before it. For example, 800 rows keep the one-hour
					// retention.
					int numOfUnusedExpiredInternalRows = dbUtil.getRecordCount(oauthInternalExpiredUnusedQuery, "OAuthInternalAuthGen", "ID", false);
					IDPSlogger.OAUTH.log(Level.INFO, "numOfUnusedExpiredInternalRows:{0}", numOfUnusedExpiredInternalRows);

					if (numOfUnusedExpiredInternalRows > 0) {
						long delTime = getDelTime(numOfUnusedExpiredInternalRows, aHalfMinAgoTime, aMinAgoTime, twoMinAgoTime, aHrAgoTime);

						DeleteQuery deleteQuery = new DeleteQueryImpl("OAuthInternalAuthGen");
						deleteQuery.setCriteria(new Criteria(Column.getColumn("OAuthInternalAuthGen", "REQUESTED_AT"), delTime, QueryConstants.LESS_EQUAL).and(new Criteria(Column.getColumn("OAuthInternalAuthGen", "STATUS"), OauthUrlRequestor.Builder.EXPIRED_UNUSED, QueryConstants.EQUAL)));

						int numOfRowsDeleted = DirectoryQueryutil.executeDeleteQuery(deleteQuery, false);
						IDPSlogger.OAUTH.log(Level.INFO, "{0} numOfRowsDeletedE:{1} for {2}", new Object[] { "OAuthInternalAuthGen", numOfRowsDeleted, deleteQuery });
					}
				}

				return null;
			}

			@Override
			public Boolean isSetSchema() {
				return true;
			}
		};
	}

	/**
	 * Submits a factory for the cleanup task to the oauthCleanup pool through
	 * executeMonotonousAsynchronously. Any submission error is logged and swallowed, so
	 * getInstance never fails because of it.
	 */
	private void cleanup() {
		try {
			ExecutionService.executeMonotonousAsynchronously(this::getCleanupAer, IdpTpeId.getInstance().oauthCleanup);
		} catch (Exception e) {
			IDPSlogger.OAUTH.log(Level.SEVERE, null, e);
		}
	}
}
