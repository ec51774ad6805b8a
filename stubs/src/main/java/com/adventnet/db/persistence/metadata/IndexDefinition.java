// Stand-in for the host's index definition.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class IndexDefinition {
	private String name;
	private final List<IndexColumnDefinition> columns = new ArrayList<>();

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addIndexColumnDefinition(IndexColumnDefinition indexColumnDefinition) {
		columns.add(indexColumnDefinition);
	}

	public List<IndexColumnDefinition> getColumns() {
		return columns;
	}
}
