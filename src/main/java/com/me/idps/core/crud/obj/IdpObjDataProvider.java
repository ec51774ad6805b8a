/*
 * Reads directory objects and their relations from persistence tables and turns them into IdpObj
 * models. The relation path filters DirObjArrLngVal by resource ids, object ids and an attribute
 * id. It joins DirResRel to get each related object's GUID and folds all rows of one owning object
 * into a single builder. The attribute path loads DirResRel rows and fills each typed builder with
 * values from the string and integer attribute tables in the same DataObject. All methods are
 * static and share no state.
 */
package com.me.idps.core.crud.obj;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dmj.core.util.DmjUtil;
import com.me.idps.core.IDPSlogger;
import com.me.idps.core.model.obj.IdpDevice;
import com.me.idps.core.model.obj.IdpGroup;
import com.me.idps.core.model.obj.IdpObj;
import com.me.idps.core.model.obj.IdpUser;
import com.me.idps.core.model.obj.IdpZPeopleGroup;
import com.me.idps.core.util.DirectoryConstants;
import com.me.idps.core.util.DirectoryUtil;
import com.me.idps.core.util.IdpsUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * generate requested {@link IdpObj}'s
 */
public final class IdpObjDataProvider {

	/**
	 * Private constructor keeps the class static-only.
	 */
	private IdpObjDataProvider() {

	}

	/**
	 * returns single-level relations of requested resources
	 * 
	 * returns un-ordered set of records
	 */
	public static List<IdpObj> getMemberRelDetailsByResIds(List<Long> resIds, Long attrID) throws Exception {
		// Passes objIds as null, so applyAnd has no effect and only RESOURCE_ID and the attribute
		// id filter the rows.
		return getMemberRelDetails(resIds, null, true, attrID);
	}

	/**
	 * returns single-level relations of requested objects
	 * 
	 * returns un-ordered set of records
	 */
	public static List<IdpObj> getMemberRelDetailsByObjIds(List<Long> objIds, Long attrID) throws Exception {

		// Passes resIds as null, so only OBJ_ID and the attribute id filter the rows.
		return getMemberRelDetails(null, objIds, true, attrID);
	}

	/**
	 * 
	 * when both objIds and resIds are given, they are combined with an AND
	 * clause if applyAnd is set, otherwise with an OR clause
	 */
	public static List<IdpObj> getMemberRelDetails(List<Long> resIds, List<Long> objIds, boolean applyAnd, Long attrID) throws Exception {
		// Stays null only if both lists are null, which is rejected below; empty lists still
		// produce an IN criteria.
		Criteria criteria = null;
		if (resIds != null) {
			criteria = new Criteria(Column.getColumn("DirObjArrLngVal", "RESOURCE_ID"), resIds.toArray(new Long[] {}), QueryConstants.IN);
		}

		if (objIds != null) {
			if (!applyAnd) {
				// With applyAnd false, a row matches if its RESOURCE_ID is in resIds or its OBJ_ID
				// is in objIds.
				criteria = DmjUtil.orCriteria(criteria, new Criteria(Column.getColumn("DirObjArrLngVal", "OBJ_ID"), objIds.toArray(new Long[] {}), QueryConstants.IN));
			} else {
				criteria = DmjUtil.andCriteria(criteria, new Criteria(Column.getColumn("DirObjArrLngVal", "OBJ_ID"), objIds.toArray(new Long[] {}), QueryConstants.IN));
			}
		}

		if (criteria == null) {
			throw new UnsupportedOperationException("both objIds and resIds being null is un-acceptable");
		}

		// The attribute filter is always ANDed on top. With resIds [5], objIds [9] and applyAnd
		// false the query is (RESOURCE_ID IN (5) OR OBJ_ID IN (9)) AND ATTR_ID = attrID.
		criteria = criteria.and(new Criteria(Column.getColumn("DirObjArrLngVal", "ATTR_ID"), attrID, QueryConstants.EQUAL));

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DirObjArrLngVal"));
		// Inner join on DirObjArrLngVal.VALUE = DirResRel.OBJ_ID treats each array value as an
		// object id, and records whose value has no DirResRel row are dropped.
		selectQuery.addJoin(new Join("DirObjArrLngVal", "DirResRel", new String[] { "VALUE" }, new String[] { "OBJ_ID" }, Join.INNER_JOIN));
		selectQuery.setCriteria(criteria);

		selectQuery.addSelectColumn(Column.getColumn("DirResRel", "GUID"));
		// Both tables have OBJ_ID, so aliases keep them apart in the JSON result; the loop reads
		// DIROBJARRLNGVAL_OBJ_ID as the owner.
		selectQuery.addSelectColumn(Column.getColumn("DirResRel", "OBJ_ID", "DIRRESREL_OBJ_ID"));
		selectQuery.addSelectColumn(Column.getColumn("DirObjArrLngVal", "VALUE"));
		selectQuery.addSelectColumn(Column.getColumn("DirObjArrLngVal", "OBJ_ID", "DIROBJARRLNGVAL_OBJ_ID"));
		selectQuery.addSelectColumn(Column.getColumn("DirObjArrLngVal", "RESOURCE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("DirObjArrLngVal", "DM_DOMAIN_ID"));
		selectQuery.addSelectColumn(Column.getColumn("DirObjArrLngVal", "DIR_RESOURCE_TYPE"));
		selectQuery.addSelectColumn(Column.getColumn("DirObjArrLngVal", "VALUE_RESOURCE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("DirObjArrLngVal", "VALUE_DIR_RESOURCE_TYPE"));

		// The loop condition treats a null result as no rows.
		JSONArray jsonArray = IdpsUtil.executeDmSelectQuery(selectQuery);

		// One builder per owning object id. HashMap iteration order is why the returned list is
		// unordered.
		HashMap<Long, IdpObj.Builder> objRelMap = new HashMap<>();
		for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {

			JSONObject jsonObject = jsonArray.getJSONObject(i);

			long dmDomainId = jsonObject.getLong("DM_DOMAIN_ID");

			long objId = jsonObject.getLong("DIROBJARRLNGVAL_OBJ_ID");
			int objType = jsonObject.getInt("DIR_RESOURCE_TYPE");

			// the related object referenced by this record
			long valueObjId = jsonObject.getLong("VALUE");
			int valueObjType = jsonObject.getInt("VALUE_DIR_RESOURCE_TYPE");

			String guid = jsonObject.getString("GUID");

			// The builder is created on the first row seen for an owner and takes domain and type
			// from that row; later rows for the same owner only add relations.
			IdpObj.Builder builder = objRelMap.computeIfAbsent(objId, (key) -> getBuilder(attrID, dmDomainId, objType));

			// The related object gets the GUID from DirResRel, its own type from
			// VALUE_DIR_RESOURCE_TYPE and the owner's domain id.
			IdpObj idpObj = IdpObj.newBuilder().setGuid(guid).setDbObjId(valueObjId).setDbDomainId(dmDomainId).setObjectType(valueObjType).build();

			// For 101 the related object becomes a memberOf entry of the owner; for 102 the owner
			// is a group and gains it as a member. Example: rows (owner 10, value 20) and (owner
			// 10, value 21) with 102 yield one group with members 20 and 21.
			if (attrID == 101) {
				builder.addMemberOf(idpObj);
			} else if (attrID == 102) {
				((IdpGroup.Builder) builder).addMember(idpObj);
			}
		}

		List<IdpObj> rels = new ArrayList<IdpObj>();
		for (Map.Entry<Long, IdpObj.Builder> entry : objRelMap.entrySet()) {
			rels.add(entry.getValue().build());
		}
		return rels;
	}

	/**
	 * @return appropriate builder based attrib-id, or null for any other
	 *         attrib-id.
	 */
	private static IdpObj.Builder getBuilder(Long attrID, Long dmDomainId, Integer objType) {
		// Builder type follows the attribute id: IdpGroup for 102, which the caller's cast to
		// IdpGroup.Builder depends on.
		if (attrID == 101) {
			return IdpObj.newBuilder().setDbDomainId(dmDomainId).setObjectType(objType);
		} else if (attrID == 102) {
			return IdpGroup.newBuilder().setDbDomainId(dmDomainId).setObjectType(objType);
		}

		return null;
	}

	/**
	 * Builds the attribute query from the criteria through DirectoryUtil and runs it through the
	 * overload below.
	 */
	public static List<IdpObj> getObjectAttributes(Criteria criteria) throws DataAccessException {
		return getObjectAttributes(DirectoryUtil.getObjectAttriutesQuery(criteria));
	}

	public static List<IdpObj> getObjectAttributes(SelectQuery query) throws DataAccessException {

		// Stays null when the DataObject is null, empty or lacks DirResRel rows, so callers get
		// null rather than an empty list.
		List<IdpObj> idpObjs = null;

		DataObject dobj = IdpsUtil.getPersistenceLite().get(query);

		if (dobj != null && !dobj.isEmpty() && dobj.containsTable("DirResRel")) {
			Iterator<Row> itr = dobj.getRows("DirResRel");
			if (itr.hasNext()) {
				idpObjs = new ArrayList<>();
				while (itr.hasNext()) {
					Row dirResRelRow = itr.next();

					// A row that fails to convert is logged with its contents and skipped, so the
					// other rows are still returned.
					try {
						Long objId = dirResRelRow.getLong("OBJ_ID");
						int objType = dirResRelRow.getInt("DIR_RESOURCE_TYPE");
						IdpObj.Builder builder = null;

						// The builder subtype follows DIR_RESOURCE_TYPE: 2 gives a user,
						// AZURE_DEVICE a device, 7 a group, PEOPLEGROUP a people group.
						switch (objType) {
						case 2:
							builder = IdpUser.newBuilder();
							break;
						case DirectoryConstants.AZURE_DEVICE:
							builder = IdpDevice.newBuilder();
							break;
						case 7:
							builder = IdpGroup.newBuilder();
							break;
						case DirectoryConstants.PEOPLEGROUP:
							builder = IdpZPeopleGroup.newBuilder();
							break;
						}
						// Identity fields from the DirResRel row are set before the attribute
						// values are layered on.
						builder.setDbObjId(objId).setObjectType(objType).setGuid(dirResRelRow.getString("GUID")).setDbResId(dirResRelRow.getLong("RESOURCE_ID")).setDbDomainId(dirResRelRow.getLong("DM_DOMAIN_ID"));

						// string attribute values
						setValuesFromAttrTable(dobj, "DirObjRegStrVal", "OBJ_ID", objId, "ATTR_ID", builder);

						// integer attribute values
						setValuesFromAttrTable(dobj, "DirObjRegIntVal", "OBJ_ID", objId, "ATTR_ID", builder);

						idpObjs.add(builder.build());
					} catch (Exception e) {
						String eMsg = MessageFormat.format("exception converting {0}", dirResRelRow);
						IDPSlogger.ERR.log(Level.SEVERE, eMsg, e);
					}
				}
			}
		}
		return idpObjs;
	}

	/**
	 * adds attribute values present in the attribute table to the builder
	 */
	@SuppressWarnings("unchecked")
	private static void setValuesFromAttrTable(DataObject dobj, String table, String objIdCol, Long objId, String attrIdCol, IdpObj.Builder builder) throws DataAccessException {
		// Selects only this object's rows from the given table of the already fetched DataObject.
		Iterator<Row> itr = dobj.getRows(table, new Criteria(Column.getColumn(table, objIdCol), objId, QueryConstants.EQUAL));

		while (itr.hasNext()) {
			Row row = itr.next();
			Object value = null;
			Long attrId = row.getLong(attrIdCol);

			// The table name picks the VALUE getter, string or int; any other table leaves the
			// value null.
			if (table.equals("DirObjRegStrVal")) {
				value = row.getString("VALUE");
			} else if (table.equals("DirObjRegIntVal")) {
				value = row.getInt("VALUE");
			}
			// Each row sets one value keyed by its attribute id.
			builder.setValue(attrId, value);
		}
	}
}
