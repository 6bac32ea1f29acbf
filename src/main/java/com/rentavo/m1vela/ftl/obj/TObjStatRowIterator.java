/*
 * Flattens a map nested as many levels deep as classList is long into rows. The key at level i
 * becomes column classList.get(i), and the innermost value, itself a map, adds the remaining
 * fields. One entry iterator per level advances like an odometer: hasNext moves the outer levels
 * and next moves only the innermost. Callers must therefore call hasNext before each next. A null
 * key appears as "NULL".
 */
package com.rentavo.m1vela.ftl.obj;

import freemarker.template.SimpleHash;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Statistic row iterator over nested maps
 *
 */
class TObjStatRowIterator implements TemplateModelIterator {

  private final Map<Object, Object> statMap;
  private final List<String> classList;
  /**
   * The iterator at level j+1 walks the value map of the entry last taken at level j.
   */
  private final List<Iterator<Map.Entry<Object, Object>>> iterList = new ArrayList<>();
  /**
   * Holds the current key for each level and is reused across rows; next copies it into each row
   * it returns.
   */
  private final Map<Object, Object> rowMap = new HashMap<>();

  /**
   * Moves each level above the innermost onto its first entry and records its key, so the first
   * next only has to advance the innermost iterator.
   */
  public TObjStatRowIterator(Map<Object, Object> statMap,
      List<String> classList) {
    this.statMap = statMap;
    this.classList = classList;

    Map<Object, Object> parent = this.statMap;

    int m = classList.size();
    for (int i = 0; i < m; i++) {
      String columnName = classList.get(i);

      Iterator<Map.Entry<Object, Object>> iterator = parent.entrySet()
          .iterator();
      this.iterList.add(iterator);

      if (iterator.hasNext() && i < m - 1) {
        Map.Entry<Object, Object> next = iterator.next();
        Object key = next.getKey();
        if (key == null) {
          key = "NULL";
        }
        this.rowMap.put(columnName, key);
        // Every value above the innermost level must be a map, or this cast fails.
        parent = (Map<Object, Object>) next.getValue();
      }
    }
  }

  @Override
  public boolean hasNext() throws TemplateModelException {
    if (this.iterList.size() < this.classList.size()) {
      return false;
    }

    // Searches outward from the innermost level for an iterator with entries left; if the
    // innermost has entries, nothing moves. Otherwise that level advances and each deeper level
    // opens its child map and takes the first entry. E.g. for [year, month, day] with the days
    // used up, the month advances and a new day iterator starts.
    for (int i = classList.size() - 1; i >= 0; i--) {
      Iterator<Map.Entry<Object, Object>> iterator = this.iterList.get(i);
      if (iterator.hasNext()) {
        for (int j = i, m = classList.size() - 1; j < m; j++) {
          Map.Entry<Object, Object> next = this.iterList.get(j).next();
          Object key = next.getKey();
          if (key == null) {
            key = "NULL";
          }
          this.rowMap.put(this.classList.get(j), key);
          Map<Object, Object> map = (Map<Object, Object>) next.getValue();
          this.iterList.set(j + 1, map.entrySet().iterator());
        }

        return true;
      }
    }

    return false;
  }

  @Override
  public TemplateModel next() throws TemplateModelException {
    int lastIdx = this.classList.size() - 1;
    Map.Entry<Object, Object> next = this.iterList.get(lastIdx).next();
    Object key = next.getKey();
    if (key == null) {
      key = "NULL";
    }
    this.rowMap.put(this.classList.get(lastIdx), key);

    SimpleHash ret = new SimpleHash();
    // The value map is added after the key columns, so a field with a column's name overrides that
    // column.
    ret.putAll(this.rowMap);
    ret.putAll((Map<Object, Object>) next.getValue());
    return ret;
  }
}
