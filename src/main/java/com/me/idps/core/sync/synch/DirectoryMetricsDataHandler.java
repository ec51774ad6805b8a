package com.me.idps.core.sync.synch;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dmj.core.queue.model.DmjQueueTaskModel;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.model.DirectorySyncTokenModel;
import com.me.idps.core.model.DomainModel;
import com.me.idps.core.model.IdpQueueTaskModel;
import com.me.idps.core.queue.IdpQTaskType;
import com.me.idps.core.queue.adproc.AdProcIncMetricsModel;
import com.me.idps.core.sync.events.IdpEventConstants;
import com.me.idps.core.sync.product.DirProdImplRequest;
import com.me.idps.core.sync.product.DirectoryProductOpsHandler;
import com.me.idps.core.util.DirectoryUtil;
import com.me.idps.core.util.IdpsUtil;

import java.sql.Connection;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import org.json.simple.JSONObject;

/**
 * Per-customer directory tracking values (DirTrackingData: CUSTOMER_ID, PARAM_NAME, PARAM_VALUE).
 * Increments are queued and summed by the AD_PROC_INCREMENT_METRICS task; counts taken by a query,
 * such as the products' own on AD_PROC_UPDATE_METRICS, replace the stored value.
 */
public class DirectoryMetricsDataHandler {

	/**
	 * Increments waiting for the next AD_PROC_INCREMENT_METRICS task.
	 */
	private static final Queue<AdProcIncMetricsModel> PENDING_INCREMENTS = new ConcurrentLinkedQueue<>();

	protected DirectoryMetricsDataHandler() {
	}

	public static void enQueueIncrementTask(Long customerId, String metricKey, int incrementBy) {
		PENDING_INCREMENTS.add(AdProcIncMetricsModel.newBuilder().setCustomerId(customerId).setKey(metricKey).setValue(incrementBy).build());
		DirectoryUtil.addTaskToQueue(IdpQueueTaskModel.newBuilder(DmjQueueTaskModel.newBuilder().setTaskType(IdpQTaskType.AD_PROC_INCREMENT_METRICS)).build());
	}

	/**
	 * Queues AD_PROC_UPDATE_METRICS for the domain's customer; the task carries no sync token.
	 */
	public static void enQueueUpdateTask(DomainModel domainModel) {
		DirectoryUtil.addTaskToQueue(IdpQTaskType.AD_PROC_UPDATE_METRICS, DirectorySyncTokenModel.newBuilder().setDomainModel(domainModel).build());
	}

	/**
	 * The products recount their tracking values of the customer. Their keys start from 0, so a
	 * count that finds no rows reads 0.
	 */
	@SuppressWarnings("unchecked")
	public static void updateProdMetrics(Long customerId) throws Exception {
		DirProdImplRequest dirProdImplRequest = new DirProdImplRequest();
		dirProdImplRequest.eventType = IdpEventConstants.GET_ME_TRACKING_KEYS;
		for (String key : (List<String>) DirectoryProductOpsHandler.invokeProductImpl(dirProdImplRequest)) {
			setTrackingValue(customerId, key, 0L, false);
		}
		dirProdImplRequest.eventType = IdpEventConstants.ME_TRACKING;
		dirProdImplRequest.args = new Object[] { customerId, null };
		DirectoryProductOpsHandler.invokeProductImpl(dirProdImplRequest);
	}

	/**
	 * Adds every waiting increment to the stored values, one write per customer and key.
	 */
	public static void incrementPendingMetrics() throws Exception {
		Map<Long, Map<String, Long>> increments = new HashMap<>();
		AdProcIncMetricsModel increment;
		while ((increment = PENDING_INCREMENTS.poll()) != null) {
			increments.computeIfAbsent(increment.getCustomerId(), id -> new HashMap<>()).merge(increment.getKey(), (long) increment.getValue(), Long::sum);
		}
		for (Map.Entry<Long, Map<String, Long>> customerIncrements : increments.entrySet()) {
			for (Map.Entry<String, Long> keyIncrement : customerIncrements.getValue().entrySet()) {
				setTrackingValue(customerIncrements.getKey(), keyIncrement.getKey(), keyIncrement.getValue(), true);
			}
		}
	}

	/**
	 * Each result row holds CUSTOMER_ID and one or more aliased counts; each count is stored under
	 * its alias for that customer.
	 */
	public static void updateDirTrackingData(Connection connection, SelectQuery selectQuery) throws Exception {
		for (Object resultRow : IdpsUtil.executeSelectQuery(connection, selectQuery)) {
			JSONObject row = (JSONObject) resultRow;
			Long customerId = Long.valueOf(String.valueOf(row.get("CUSTOMER_ID")));
			for (Object key : row.keySet()) {
				if (!"CUSTOMER_ID".equals(key)) {
					setTrackingValue(customerId, String.valueOf(key), Long.valueOf(String.valueOf(row.get(key))), false);
				}
			}
		}
	}

	/**
	 * COUNT of column over the rows the criteria hold for, under the given alias.
	 */
	protected static Column getCountCol(String alias, Criteria criteria, Column column) {
		Column countCol = Column.createFunction("COUNT", Column.createFunction("CASEWHEN", criteria, column, null));
		countCol.setType(Types.INTEGER);
		countCol.setColumnAlias(alias);
		return countCol;
	}

	private static synchronized void setTrackingValue(Long customerId, String paramName, long value, boolean increment) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("DirTrackingData", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("DirTrackingData", "PARAM_NAME"), paramName, QueryConstants.EQUAL));
		DataObject dataObject = IdpsUtil.getPersistenceLite().get("DirTrackingData", criteria);
		Row row = dataObject.getFirstRow("DirTrackingData");
		if (row == null) {
			row = new Row("DirTrackingData");
			row.set("CUSTOMER_ID", customerId);
			row.set("PARAM_NAME", paramName);
			row.set("PARAM_VALUE", value);
			dataObject.addRow(row);
		} else {
			row.set("PARAM_VALUE", increment ? ((Number) row.get("PARAM_VALUE")).longValue() + value : value);
			dataObject.updateRow(row);
		}
		IdpsUtil.getPersistenceLite().update(dataObject);
		IDPSlogger.ASYNCH.log(Level.INFO, "tracking {0} of customer {1}: {2}{3}", new Object[] { paramName, String.valueOf(customerId), increment ? "+" : "=", value });
	}
}
