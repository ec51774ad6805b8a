package com.me.idps.mdm.sync.azure;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.factory.IdpsFactoryProvider;
import com.me.idps.core.model.DirectorySyncTokenModel;
import com.me.idps.core.sync.query.DirectorySyncQueryConstant;
import com.me.idps.core.util.DirectoryConstants;
import com.me.idps.core.util.DirectoryQueryutil;
import com.me.idps.core.util.IdpsUtil;

import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * Handles device mapping refresh when bridge happens.
 */
public class IdpDeviceHandler {

	/**
	 * Initializes IdpDeviceHandler class.
	 */
	private IdpDeviceHandler() {
	}

	/**
	 * Gets the temp table name from Domain Id.
	 * @return String The temp table
	 */
	private static String getIdpTempTableName(Long dmdomainId) {
		// The name carries the domain id and the current time in milliseconds, so runs for
		// different domains never share a table.
		return "IdpRtTempUnMapped_" + dmdomainId + "_" + System.currentTimeMillis();
	}

	/**
	 * To check if a row exists for the given query and returns a boolean.
	 * @param selectQuery The SelectQuery that needs to be executed
	 * @param logMsg The purpose of the query
	 * @return boolean value that represents the check if row exists for the given query
	 * @throws DataAccessException throws exception if there any internal errors
	 */
	private static boolean checkRowExistsInDirResRelForSelectQuery(final SelectQuery selectQuery, final String logMsg) throws DataAccessException {
		Column objIdCol = Column.getColumn("DirObjRegStrVal", "OBJ_ID");
		Column attrIdCol = Column.getColumn("DirObjRegStrVal", "ATTR_ID");
		// This modifies the passed query in place by adding columns, a sort and a one-row range.
		// Pass a query built for this call only.
		selectQuery.addSelectColumn(objIdCol);
		selectQuery.addSelectColumn(attrIdCol);
		selectQuery.addSortColumn(new SortColumn(objIdCol, true));
		// Fetching at most one row is enough because only existence is reported.
		selectQuery.setRange(new Range(0, 1));
		//sas changes
		Criteria addedSasCriteria = IdpsFactoryProvider.getIdpsProdEnvAPI().getIdpsUtil().addSasRangeForDirSelectQuery(selectQuery);
		// A returned criteria replaces the query's whole criteria. Null leaves the existing
		// criteria in place.
		if(addedSasCriteria != null) {
			selectQuery.setCriteria(addedSasCriteria);
		}
		String query;
		try {
			// The SQL text is built only for logging. If rendering fails, the query's string form
			// is logged and the check still runs.
			query = RelationalAPI.getInstance().getSelectSQL(selectQuery);
		} catch (final Exception e) {
			query = String.valueOf(selectQuery);
			IDPSlogger.ERR.log(Level.SEVERE, null, e);
		}
		IDPSlogger.DBO.log(Level.INFO, "checkRowExistsInDirResRelForSelectQuery with {0}",query);
		DataObject dataObject = IdpsUtil.getPersistenceLite().get(selectQuery);
		IDPSlogger.DBO.log(Level.INFO, "{0} :{1}", new Object[]{logMsg, dataObject});
		// True only when at least one DirObjRegStrVal row came back.
		return dataObject != null && !dataObject.isEmpty() && dataObject.size("DirObjRegStrVal") > 0;
	}

	/**
	 * To get SelectQuery by given criteria to check if any invalid_device maping exists or not.
	 * @param deviceMapCri
	 * @return SelectQuery
	 */
	private static SelectQuery getSelectQueryForInvalidDeviceMapping(final Criteria deviceMapCri) {
		Column certIdCol = Column.getColumn("MdCertificateInfo", "CERTIFICATE_ID");
		Column certNameCol = Column.getColumn("MdCertificateInfo", "CERTIFICATE_NAME");
		Column certResIdCol = Column.getColumn("MdCertificateResourceRel", "RESOURCE_ID");
		Criteria mdCertJoinCri = new Criteria(Column.getColumn("MdCertificateInfo", "CERTIFICATE_ISSUER_DN"), "*MS-Organization-Access*", QueryConstants.LIKE)
				.and(new Criteria(Column.getColumn("MdCertificateInfo", "CERTIFICATE_NAME"), Column.getColumn("DirObjRegStrVal", "VALUE"), QueryConstants.EQUAL));
		Criteria mdCertRelJoinCri = new Criteria(Column.getColumn("MdCertificateInfo", "CERTIFICATE_ID"),
				Column.getColumn("MdCertificateResourceRel", "CERTIFICATE_ID"), QueryConstants.EQUAL);
		Long[] sasRange = IdpsFactoryProvider.getIdpsProdEnvAPI().getSasRange();
		// The range is applied only when exactly two bounds are returned. A null or differently
		// sized array leaves the joins unbounded.
		if (sasRange != null && sasRange.length == 2) {
			// The certificate-id bounds go into the join condition rather than the WHERE clause. A
			// certificate outside the range then leaves the DirObjRegStrVal row unmatched instead
			// of dropping it, so that row counts as having no certificate.
			mdCertJoinCri = mdCertJoinCri.and(new Criteria(certIdCol, sasRange[1], QueryConstants.LESS_THAN))
					.and(new Criteria(certIdCol, sasRange[0], QueryConstants.GREATER_THAN));
			mdCertRelJoinCri = mdCertRelJoinCri.and(new Criteria(certResIdCol, sasRange[1], QueryConstants.LESS_THAN))
					.and(new Criteria(certResIdCol, sasRange[0], QueryConstants.GREATER_THAN));
		}
		SelectQuery dtSelectQuery = new SelectQueryImpl(Table.getTable("DirObjRegStrVal"));
		dtSelectQuery.addJoin(new Join("DirObjRegStrVal", "MdCertificateInfo", mdCertJoinCri, Join.LEFT_JOIN));
		dtSelectQuery.addJoin(new Join("MdCertificateInfo", "MdCertificateResourceRel", mdCertRelJoinCri, Join.LEFT_JOIN));
		// A device row is reported when any of three holds: no certificate relation joined, no
		// certificate name matched its VALUE, or the certificate's resource differs from the
		// resource it is mapped to.
		dtSelectQuery.setCriteria(deviceMapCri.and(new Criteria(certResIdCol, null, QueryConstants.EQUAL)
				.or(new Criteria(certNameCol, null, QueryConstants.EQUAL))
				.or(new Criteria(certResIdCol, Column.getColumn("DirObjRegStrVal", "RESOURCE_ID"), QueryConstants.NOT_EQUAL))));
		return dtSelectQuery;
	}

	/**
	 * To check if any invalid_device maping exists or not.
	 * @param deviceMapCriteria
	 * @return boolean
	 */
	private static boolean checkForInvalidDeviceMapping(Criteria deviceMapCriteria) throws Exception {
		SelectQuery dtSelectQuery = getSelectQueryForInvalidDeviceMapping(deviceMapCriteria);
		return checkRowExistsInDirResRelForSelectQuery(dtSelectQuery, "invalid device mapping count");
	}

	/**
	 * To handle device mapping refresh bridge when binding and unbinding happens.
	 * @param directorySyncTokenModel The DirectorySyncTokenModel object
	 * @param block Block value
	 * @param isUnbind Boolean value that indicates whether unbinding has been initiated
	 * @throws Exception throws exception if there is any internal errors
	 */
	public static void handle(final DirectorySyncTokenModel directorySyncTokenModel, final String block, final boolean isUnbind)
			throws Exception {
		Long dmdomainId = directorySyncTokenModel.getDomainModel().getDomainId();
		// Base filter shared by both paths: this domain, the fixed attribute id and the fixed
		// resource type.
		Criteria deviceMapCriteria = new Criteria(Column.getColumn("DirObjRegStrVal", "OBJ_ID"), 0L, QueryConstants.GREATER_THAN)
				.and(new Criteria(Column.getColumn("DirObjRegStrVal", "DM_DOMAIN_ID"), dmdomainId, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("DirObjRegStrVal", "ATTR_ID"), 121L, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("DirObjRegStrVal", "DIR_RESOURCE_TYPE"), DirectoryConstants.AZURE_DEVICE, QueryConstants.EQUAL));
		if (isUnbind) {
			// Unbinding looks only at rows that currently carry a resource, because only those can
			// be mapped wrongly.
			deviceMapCriteria = deviceMapCriteria.and(new Criteria(Column.getColumn("DirObjRegStrVal", "RESOURCE_ID"), null, QueryConstants.NOT_EQUAL));
			boolean isInvalidDeviceMappingPresent = checkForInvalidDeviceMapping(deviceMapCriteria);
			IDPSlogger.DBO.log(Level.INFO,"isInvalidDeviceMappingPresent:{0}", isInvalidDeviceMappingPresent);
			if (isInvalidDeviceMappingPresent) {
				String idpTableName = getIdpTempTableName(dmdomainId);
				try { 
					createIdpTmpTable(idpTableName, true);
					populateIdpTmpTableForUnbinding(deviceMapCriteria, directorySyncTokenModel, idpTableName, block);
					UpdateQuery updateQuery = new UpdateQueryImpl("DirResRel");
					updateQuery.addJoin(new Join("DirResRel", idpTableName, new String[] { "OBJ_ID" }, new String[] { "OBJ_ID" }, Join.INNER_JOIN));
					updateQuery.addJoin(new Join("DirResRel", "DirObjRegStrVal", new String[] { "OBJ_ID" }, new String[] { "OBJ_ID" }, Join.INNER_JOIN));
					updateQuery.setCriteria(deviceMapCriteria);
					// Clears the mapping for every device whose OBJ_ID was collected in the temp
					// table, limited again by the same device criteria.
					updateQuery.setUpdateColumn("RESOURCE_ID", null);
					DirectoryQueryutil.executeUpdateQuery(DirectorySyncQueryConstant.UPDATE_EVENT_UNBIND_DELETED_RES, directorySyncTokenModel, updateQuery,
							block, MessageFormat.format("unbinding deleted resource for {0}", IdpDeviceHandler.class.getSimpleName()), false);
				}  finally {
					// The nested finally removes the cached table definition even when dropping
					// the table throws, so a failed drop still clears the metadata for this name.
					try {
						DataAccess.dropTable(idpTableName);
					} finally {
						try {
							/*Removing metadata cache*/
							final TableDefinition td = MetaDataUtil.getTableDefinitionByName(idpTableName);
							if (td != null) {
								MetaDataUtil.removeTableDefinition(idpTableName);
							}
						}
						catch(Exception e) {
							IDPSlogger.ERR.log(Level.SEVERE,null,e);
						}
					}
				}
			}
		} else {
			// Binding looks only at device rows with no resource yet.
			Criteria finalDeviceMapCriteria = deviceMapCriteria.and(new Criteria(Column.getColumn("DirObjRegStrVal", "RESOURCE_ID"), null, QueryConstants.EQUAL));
			boolean isUnmappedIdpDevicePresent = checkForUnmappedIdpDevice(finalDeviceMapCriteria);
			IDPSlogger.DBO.log(Level.INFO,"isUnmappedIdpDevicePresent:{0}",isUnmappedIdpDevicePresent);
			if (isUnmappedIdpDevicePresent) {
				// Temp tables are created only when both sides have candidates: unmapped device
				// rows and certificate resources without a DirResRel row.
				boolean isUnmappedResDevicePresent = checkForUnmappedResDevice();
				if (isUnmappedResDevicePresent) {
					IDPSlogger.DBO.log(Level.INFO,"isUnmappedResDevicePresent:{0}",isUnmappedResDevicePresent);
					String idpTableName = getIdpTempTableName(dmdomainId);
					// The different prefix keeps this name apart from the idp temp table even when
					// both names are built in the same millisecond.
					String resTableName = "IdpRtTempResAvail_" + dmdomainId + "_" + System.currentTimeMillis();
					try {
						createIdpTmpTable(idpTableName, false);
						createResTmpTable(resTableName);
						populateIdpTmpTableForBinding(finalDeviceMapCriteria, directorySyncTokenModel, idpTableName, block);
						// This gets the base criteria without the RESOURCE_ID null test, because
						// it is used as the join condition for finding already-mapped resources.
						populateResTmpTable(resTableName, directorySyncTokenModel, block, deviceMapCriteria);
						UpdateQuery updateQuery = new UpdateQueryImpl("DirResRel");
						updateQuery.addJoin(new Join("DirResRel", idpTableName, new String[] { "OBJ_ID" }, new String[] { "OBJ_ID" }, Join.INNER_JOIN));
						// Pairs each device's VALUE with a certificate of the same name. The name
						// index on each temp table serves this join.
						updateQuery.addJoin(new Join(idpTableName, resTableName, new String[] { "VALUE" }, new String[] { "CERTIFICATE_NAME" },
								Join.INNER_JOIN));
						// Writes only into rows that are still unmapped, so existing mappings are
						// never overwritten here.
						updateQuery.setCriteria(new Criteria(Column.getColumn("DirResRel", "RESOURCE_ID"), null, QueryConstants.EQUAL));
						updateQuery.setUpdateColumn("RESOURCE_ID", Column.getColumn(resTableName, "RESOURCE_ID"));
						DirectoryQueryutil.executeUpdateQuery(DirectorySyncQueryConstant.UPDATE_EVENT_BIND_RES, directorySyncTokenModel, updateQuery,
								block, MessageFormat.format("binding resource mappings for {0}", IdpDeviceHandler.class.getSimpleName()), false);
					} catch (Exception e) {
						IDPSlogger.ERR.log(Level.SEVERE,null,e);
						throw e;
					} finally {
						// Each drop and metadata removal sits in its own finally, so both temp
						// tables are released whichever step fails first.
						try {
							DataAccess.dropTable(idpTableName);
						} finally {
							try {
								try {
									/*Removing metadata cache*/
									final TableDefinition td = MetaDataUtil.getTableDefinitionByName(idpTableName);
									if (td != null) {
										MetaDataUtil.removeTableDefinition(idpTableName);
									}
								}
								catch(Exception e) {
									IDPSlogger.ERR.log(Level.SEVERE,null,e);
								}
							} finally {
								try {
									DataAccess.dropTable(resTableName);
								} finally {
									try {
										/*Removing metadata cache*/
										final TableDefinition td = MetaDataUtil.getTableDefinitionByName(resTableName);
										if (td != null) {
											MetaDataUtil.removeTableDefinition(resTableName);
										}
									}
									catch(Exception e) {
										IDPSlogger.ERR.log(Level.SEVERE,null,e);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * To insert un-mapped device rows for binding.
	 * @param resTableName The resource table name
	 * @param directorySyncTokenModel The DirectorySyncTokenModel object
	 * @param block Block value
	 * @param baseDeviceMapCri The device map criteria
	 * @throws Exception throws exception if there is any internal errors
	 */
	private static void populateResTmpTable(String resTableName, DirectorySyncTokenModel directorySyncTokenModel, String block, Criteria baseDeviceMapCri)
			throws Exception {
		Column dirResIdCol = Column.getColumn("DirObjRegStrVal", "RESOURCE_ID");
		Criteria joinCri = new Criteria(Column.getColumn("MdCertificateResourceRel", "RESOURCE_ID"), dirResIdCol, QueryConstants.EQUAL).and(baseDeviceMapCri);
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MdCertificateInfo"));
		selectQuery.addJoin(new Join("MdCertificateInfo", "MdCertificateResourceRel", new String[] { "CERTIFICATE_ID" }, new String[] { "CERTIFICATE_ID" },
				Join.INNER_JOIN));
		selectQuery.addJoin(new Join("MdCertificateResourceRel", "DirObjRegStrVal", joinCri, Join.LEFT_JOIN));
		// Keeps only certificates whose resource is not already mapped to a device row of this
		// domain. The left join finds no DirObjRegStrVal match for them, so its RESOURCE_ID is
		// null.
		selectQuery.setCriteria(new Criteria(dirResIdCol, null, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("MdCertificateInfo", "CERTIFICATE_ISSUER_DN"),
				"*MS-Organization-Access*", QueryConstants.LIKE)));
		HashMap<String, Column> colMap = new HashMap<>();
		colMap.put("CERTIFICATE_NAME", Column.getColumn("MdCertificateInfo", "CERTIFICATE_NAME"));
		//sas Changes:
		colMap.put("RESOURCE_ID", IdpsUtil.getMaxOfColumn("MdCertificateResourceRel", "RESOURCE_ID", "cert_res_id", Types.BIGINT));
		colMap.put("CERTIFICATE_ID", IdpsUtil.getMaxOfColumn("MdCertificateResourceRel", "CERTIFICATE_ID", "cert_cer_id", Types.BIGINT));
		// Grouping by CERTIFICATE_NAME gives one row per name. The binding update joins on that
		// name, so each device row meets at most one resource row. Each maximum is taken on its
		// own column. For example, name A with resources 10 and 12 yields RESOURCE_ID 12.
		selectQuery.setGroupByClause(new GroupByClause(Collections.singletonList(Column.getColumn("MdCertificateInfo", "CERTIFICATE_NAME"))));
		DirectoryQueryutil.executeInsertQuery(DirectorySyncQueryConstant.INSERT_DEV_RES_TMP, directorySyncTokenModel, selectQuery, resTableName, colMap, null,
				block, "inserting un-mapped device res rows for binding", false);
	}

	/**
	 * To create resource temp table with IDPS schema.
	 * @param resTableName The resource table to be created
	 * @throws SQLException throws exception if there is any internal errors
	 * @throws DataAccessException throws exception if there is any internal errors
	 */
	private static void createResTmpTable(String resTableName) throws SQLException, DataAccessException {
		ColumnDefinition resIdColDef = new ColumnDefinition();
		resIdColDef.setTableName(resTableName);
		resIdColDef.setColumnName("RESOURCE_ID");
		resIdColDef.setDataType("BIGINT");
		resIdColDef.setNullable(false);
		ColumnDefinition nameColDef = new ColumnDefinition();
		nameColDef.setTableName(resTableName);
		nameColDef.setColumnName("CERTIFICATE_NAME");
		nameColDef.setMaxLength(255);
		nameColDef.setDataType(IdpsFactoryProvider.getIdpsProdEnvAPI().getStringColType());
		nameColDef.setNullable(false);
		ColumnDefinition certIdColDef = new ColumnDefinition();
		certIdColDef.setTableName(resTableName);
		certIdColDef.setColumnName("CERTIFICATE_ID");
		certIdColDef.setDataType("BIGINT");
		certIdColDef.setNullable(false);
		// The primary key spans both ids. One grouped row per name keeps the pair unique.
		PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
		pkDef.setName(resTableName + "_PK");
		pkDef.setTableName(resTableName);
		pkDef.addColumnName("RESOURCE_ID");
		pkDef.addColumnName("CERTIFICATE_ID");
		IndexDefinition idx = new IndexDefinition();
		idx.addIndexColumnDefinition(new IndexColumnDefinition("CERTIFICATE_NAME"));
		idx.setName(resTableName + "_IDX2");
		TableDefinition tDef = new TableDefinition(false, true);
		tDef.setTableName(resTableName);
		tDef.addColumnDefinition(resIdColDef);
		tDef.addColumnDefinition(nameColDef);
		tDef.addColumnDefinition(certIdColDef);
		tDef.setPrimaryKey(pkDef);
		tDef.addIndex(idx);
		DataAccess.createTable("IDPS", tDef);
	}

	/**
	 * To create temp table for rt_idp device mapping.
	 * @param idpTableName The temp table name for rt_idp device mapping
	 * @param isUnbind Boolean value that indicates whether unbinding has been initiated
	 * @throws SQLException throws exception if there is any internal errors
	 * @throws DataAccessException throws exception if there is any internal DataAccess errors
	 */
	private static void createIdpTmpTable(String idpTableName, boolean isUnbind) throws SQLException, DataAccessException {
		ColumnDefinition oidColDef = new ColumnDefinition();
		oidColDef.setTableName(idpTableName);
		oidColDef.setColumnName("OBJ_ID");
		oidColDef.setDataType("BIGINT");
		oidColDef.setNullable(false);
		PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
		pkDef.setName(idpTableName + "_PK");
		pkDef.setTableName(idpTableName);
		pkDef.addColumnName("OBJ_ID");
		TableDefinition tDef = new TableDefinition(false, true);
		tDef.setTableName(idpTableName);
		tDef.addColumnDefinition(oidColDef);
		// Unbinding needs only OBJ_IDs. Binding also stores VALUE and indexes it for the join on
		// certificate name.
		if (!isUnbind) {
			ColumnDefinition valueColDef = new ColumnDefinition();
			valueColDef.setTableName(idpTableName);
			valueColDef.setColumnName("VALUE");
			// Sized like CERTIFICATE_NAME in the resource temp table, since the two columns are
			// joined.
			valueColDef.setMaxLength(255);
			valueColDef.setDataType(IdpsFactoryProvider.getIdpsProdEnvAPI().getStringColType());
			valueColDef.setNullable(false);
			tDef.addColumnDefinition(valueColDef);
			IndexDefinition idx = new IndexDefinition();
			idx.addIndexColumnDefinition(new IndexColumnDefinition("VALUE"));
			idx.setName(idpTableName + "_IDX1");
			tDef.addIndex(idx);
		}
		tDef.setPrimaryKey(pkDef);
		DataAccess.createTable("IDPS", tDef);
	}

	/**
	 * To insert invalidly mapped device rows.
	 * @param deviceMapCriteria The criteria to be executed
	 * @param directorySyncTokenModel The DirectorySyncTokenModel object
	 * @param idpTableName The temp table for rt_idp device mapping
	 * @param block The block value
	 * @throws Exception throws exception if there is any internal errors
	 */
	private static void populateIdpTmpTableForUnbinding(Criteria deviceMapCriteria, DirectorySyncTokenModel directorySyncTokenModel, String idpTableName,
			String block) throws Exception {
		HashMap<String, Column> colMap = new HashMap<String, Column>();
		colMap.put("OBJ_ID", Column.getColumn("DirObjRegStrVal", "OBJ_ID"));
		SelectQuery dtSelectQuery = getSelectQueryForInvalidDeviceMapping(deviceMapCriteria);
		// The left joins can give several rows per device object. Grouping by OBJ_ID keeps the
		// insert within the temp table's OBJ_ID primary key.
		dtSelectQuery.setGroupByClause(new GroupByClause(Collections.singletonList(Column.getColumn("DirObjRegStrVal", "OBJ_ID"))));
		DirectoryQueryutil.executeInsertQuery(DirectorySyncQueryConstant.INSERT_DEV_RES_UNBIND_TMP, directorySyncTokenModel, dtSelectQuery, idpTableName,
				colMap, null, block, "inserting invalidly mapped device rows", false);
	}

	/**
	 * Retrieves un_mapped device query.
	 * @param deviceMapCriteria The criteria to be included
	 * @return SelectQuery The query that has to be executed
	 */
	private static SelectQuery getIdpUnMappedDeviceQuery(Criteria deviceMapCriteria) {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DirObjRegStrVal"));
		selectQuery.setCriteria(deviceMapCriteria);
		return selectQuery;
	}

	/**
	 * To insert un-mapped device idp rows for binding.
	 * @param deviceMapCriteria The criteria that needs to be executed
	 * @param directorySyncTokenModel The DirectorySyncTokenModel object
	 * @param idpTableName The temp table for rt_idp device mapping
	 * @param block The block value
	 * @throws Exception throws exception if there is any internal errors
	 */
	private static void populateIdpTmpTableForBinding(Criteria deviceMapCriteria, DirectorySyncTokenModel directorySyncTokenModel, String idpTableName,
			String block) throws Exception {
		HashMap<String, Column> colMap = new HashMap<String, Column>();
		colMap.put("VALUE", Column.getColumn("DirObjRegStrVal", "VALUE"));
		colMap.put("OBJ_ID", Column.getColumn("DirObjRegStrVal", "OBJ_ID"));
		SelectQuery dtSelectQuery = getIdpUnMappedDeviceQuery(deviceMapCriteria);
		DirectoryQueryutil.executeInsertQuery(DirectorySyncQueryConstant.INSERT_DEV_IDP_TMP, directorySyncTokenModel, dtSelectQuery, idpTableName, colMap,
				null, block, "inserting un-mapped device idp rows for binding", false);
	}

	/**
	 * To check for un-mapped resource device.
	 * @return boolean Indicates the status of un-mapped device
	 * @throws Exception throws exception if there is any internal errors
	 */
	private static boolean checkForUnmappedResDevice() throws Exception {
		Column resIdCol = Column.getColumn("MdCertificateResourceRel", "RESOURCE_ID");
		Column certIdCol = Column.getColumn("MdCertificateResourceRel", "CERTIFICATE_ID");
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MdCertificateInfo"));
		selectQuery.addJoin(new Join("MdCertificateInfo", "MdCertificateResourceRel", new String[] { "CERTIFICATE_ID" }, new String[] { "CERTIFICATE_ID" },
				Join.INNER_JOIN));
		// The left join with the RESOURCE_ID null test keeps certificate resources that have no
		// DirResRel row in any domain.
		selectQuery.addJoin(new Join("MdCertificateResourceRel", "DirResRel", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.LEFT_JOIN));
		selectQuery.setCriteria(new Criteria(Column.getColumn("DirResRel", "RESOURCE_ID"), null, QueryConstants.EQUAL).and(new Criteria(
				Column.getColumn("MdCertificateInfo", "CERTIFICATE_ISSUER_DN"), "*MS-Organization-Access*", QueryConstants.LIKE)));
		selectQuery.addSelectColumn(resIdCol);
		selectQuery.addSelectColumn(certIdCol);
		selectQuery.addSortColumn(new SortColumn(resIdCol, true));
		// Existence check: one row is enough.
		selectQuery.setRange(new Range(0, 1));
		DataObject dataObject = IdpsUtil.getPersistenceLite().get(selectQuery);
		IDPSlogger.DBO.log(Level.INFO, "un-mapped res device count :{0}", dataObject);
		// True only when a certificate relation row was returned.
		return dataObject != null && !dataObject.isEmpty() && dataObject.size("MdCertificateResourceRel") > 0;
	}

	/**
	 * To check if un-mapped device is present.
	 * @param deviceMapCriteria The criteria value that has to be included
	 * @return boolean Indicates the status of un-mapped device
	 * @throws Exception throws exception if there is any internal errors
	 */
	private static boolean checkForUnmappedIdpDevice(final Criteria deviceMapCriteria) throws Exception {
		SelectQuery selectQuery = getIdpUnMappedDeviceQuery(deviceMapCriteria);
		return checkRowExistsInDirResRelForSelectQuery(selectQuery, "un-mapped idp device count");
	}
}
