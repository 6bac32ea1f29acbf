/*
 * Runs a set of named statistics over row maps. Each id registered with addStatCollection gets a
 * StatWrapper built from its class and value column names, and runStat feeds every row to every
 * wrapper and then stores one result per id. getStatCollection returns those results, so runStat
 * must follow the registrations and precede any lookup.
 */
package com.rentavo.m1vela.ftl.obj;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * TObjStat
 * Methods: addStatCollection(collecitonId) put new StatWrapper in statCollectionMap
 * Methods: runStat(Collection or List)  run all StatWrapper.runStat on each row map
 * Methods: getStatCollection(collecitonId) return  StatWrapper -> TObjStatRowCollection
 */
public class TObjStat {
    /**
     * Keyed by the id's toString(), so re-adding an id replaces its wrapper.
     */
    private Map<String, StatWrapper> statCollectionMap;
    private Map<String, TObjStatRowCollection> resultCollectionMap;

    public TObjStat() {
        statCollectionMap = new HashMap<>();
        resultCollectionMap = new HashMap<>();
    }

    public void addStatCollection(Object collectionId, Object classColumnNames, Object valueColumnNames){
        statCollectionMap.put(collectionId.toString(), new StatWrapper(classColumnNames, valueColumnNames));
    }

    /**
     * Lists take the element-checking path, and other Collections are cast element by element. Any
     * other object, including null, is ignored.
     */
    public void runStat(Object resultSet) {
        if (resultSet instanceof List) {
            runStatByList((List) resultSet);
        } else if (resultSet instanceof Collection) {
            runStatByCollection((Collection) resultSet);
        }
    }

    private void runStatByCollection(Collection resultSet){
        try {
            // collect raw data to map
            for (Iterator iter = resultSet.iterator(); iter.hasNext();) {
                // A non-Map element throws here, and the catch below ends the run before any
                // result is stored.
                Map dataMap = (Map)iter.next();
                for (StatWrapper statItem: statCollectionMap.values()){
                    statItem.runStat(dataMap);
                }
            }

            // collect result data to result map
            for (Map.Entry<String, StatWrapper> statItem: statCollectionMap.entrySet()){
                // Results are taken only after every row has been fed to every wrapper.
                resultCollectionMap.put(statItem.getKey(), statItem.getValue().getIter());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void runStatByList(List resultSet){
        try {
            // collect raw data to map
            for (Object item: resultSet) {
                // Non-Map items are skipped here instead of ending the run as they do in
                // runStatByCollection.
                if (item instanceof Map) {
                    Map dataMap = (Map)item;
                    for (StatWrapper statItem: statCollectionMap.values()){
                        statItem.runStat(dataMap);
                    }
                }
            }

            // collect result data to result map
            for (Map.Entry<String, StatWrapper> statItem: statCollectionMap.entrySet()){
                resultCollectionMap.put(statItem.getKey(), statItem.getValue().getIter());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for an unknown id, or before runStat has stored a result.
     */
    public TObjStatRowCollection getStatCollection(Object collectionId){

        return resultCollectionMap.get(collectionId.toString());

    }

}
