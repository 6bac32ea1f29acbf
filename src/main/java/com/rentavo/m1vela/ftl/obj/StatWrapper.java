/*
 * Sums value columns for rows, grouped by a tree of nested maps with one level per class column.
 * Each runStat call walks the tree, or grows it, along the row's class-column values. It then adds
 * the row's value columns to Long totals in the innermost map. getIter hands the finished tree and
 * the class column names to TObjStatRowCollection.
 */
package com.rentavo.m1vela.ftl.obj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class StatWrapper {
	private Map<Object, Object> statMap = new HashMap<Object, Object>();
	private List<String> classList = new ArrayList<String>();
	private List<String> valueList = new ArrayList<String>();

	public StatWrapper(Object classColumnNames, Object valueColumnNames) {
		// Both arguments must be Lists. Their elements are stored as strings and later used as
		// column names into each row map.
		List classColumn = (List) classColumnNames;
		for (int i = 0, m = classColumn.size(); i < m; i++) {
			classList.add(classColumn.get(i).toString());
		}
		List valueColumn = (List) valueColumnNames;
		for (int i = 0, m = valueColumn.size(); i < m; i++) {
			valueList.add(valueColumn.get(i).toString());
		}
	}

	@SuppressWarnings("unchecked")
	public void runStat(Map dataMap) {
		Map<Object, Object> parentMap = statMap;
		Map map = null;

		for (String columnName : classList) {
			Object columnValue = dataMap.get(columnName);
			// HashMap accepts null keys, so rows that lack a class column are grouped under null.
			Object tmpmap = parentMap.get(columnValue);
			if (tmpmap == null) {
				map = new HashMap<Object, Object>();
				parentMap.put(columnValue, map);
			} else {
				map = (Map) tmpmap;
			}
			parentMap = map;
		}
		for (String columnName : valueList) {
			Object tmpstatValue = map.get(columnName);
			Object columnValue = dataMap.get(columnName);
			Long statValue = null;
			if (tmpstatValue == null) {
				statValue = new Long(0);
			} else {
				statValue = (Long) tmpstatValue;
			}
			if (columnValue != null) {
				// For example, amt values "3" and then "4" in the same group give 7. A null value
				// leaves the total unchanged, and text that is not a whole number throws
				// NumberFormatException.
				map.put(columnName, statValue + Long.parseLong(columnValue.toString()));
			}
		}
	}

	public TObjStatRowCollection getIter() {
		return new TObjStatRowCollection(statMap, classList);
	}

}
