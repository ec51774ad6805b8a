// Stand-in for the host's table-definition cache: the definitions DataAccess.createTable made.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.TableDefinition;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaDataUtil {
	private static final Map<String, TableDefinition> DEFINITIONS = new ConcurrentHashMap<>();

	public static TableDefinition getTableDefinitionByName(String tableName) {
		return DEFINITIONS.get(tableName.toUpperCase(Locale.ROOT));
	}

	public static void addTableDefinition(TableDefinition tableDefinition) {
		DEFINITIONS.put(tableDefinition.getTableName().toUpperCase(Locale.ROOT), tableDefinition);
	}

	public static void removeTableDefinition(String tableName) {
		DEFINITIONS.remove(tableName.toUpperCase(Locale.ROOT));
	}
}
