/*
 * Keeps an array of long counters per string key, `items` long, created zeroed on a key's first
 * use, and lets templates use it as both a hash and a collection. Looking up "sum" or "sums"
 * returns a method that adds to a key's counters. Any other name returns that key's counters
 * wrapped in SumValues, or null if the key was never used, so keys named sum or sums cannot be
 * read by lookup. Iteration yields one SumValues per key.
 */
package com.rentavo.m1vela.ftl.obj;

import freemarker.template.SimpleNumber;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TObjSummation implements TemplateCollectionModel, TemplateHashModel {
  Hashtable<String, long[]> htSum = null;
  /**
   * Sets the array length for every key; a slot index at or above it throws.
   */
  int items = 1;  //elements in value

  class SummationIterator implements TemplateModelIterator {
    Iterator<Map.Entry<String, long[]>> itr =
      TObjSummation.this.htSum.entrySet().iterator();
    @Override
    public boolean hasNext() throws TemplateModelException {
      return itr.hasNext();
    }
    @Override
    public TemplateModel next() throws TemplateModelException {
      return new SumValues(itr.next());
    }
  }

  /**
   * sum(key) counts one in slot 0; sum(key, item, value) adds value to slot item. The arguments
   * are cast directly, so the key must be a string model and item and value number models.
   */
  TemplateMethodModelEx mthdSum = new TemplateMethodModelEx() {
    @Override
    public Object exec(@SuppressWarnings("rawtypes") List arguments)
        throws TemplateModelException {
      if (arguments.size() != 1 &&
          arguments.size() != 3) {
        throw new TemplateModelException("sum method needs 1or3 paramerters(key[,item_index,value]) ");
      }
      SimpleScalar key = (SimpleScalar) arguments.get(0);

      if (arguments.size() == 1) {
        long r = sum(key.getAsString());
        return new SimpleNumber(r);
      } else {
        SimpleNumber item = (SimpleNumber) arguments.get(1);
        SimpleNumber value = (SimpleNumber) arguments.get(2);

        long r = sum(key.getAsString(), item.getAsNumber().intValue(), value.getAsNumber().longValue());
        return new SimpleNumber(r);
      }
    }
  };
  TemplateMethodModelEx mthdSums = new TemplateMethodModelEx() {
    @Override
    public Object exec(@SuppressWarnings("rawtypes") List arguments)
        throws TemplateModelException {
      if (arguments.size()<1) {
        throw new TemplateModelException("sum method needs 1+ paramerters(key[,vaue1,...]) ");
      }
      // Unlike sum, the key is read with toString, so any argument type works as a key.
      String key = arguments.get(0).toString();
      long[] v = htSum.get(key);
      if (v==null) {
        v = new long[items];
        htSum.put(key, v);
      }
      // Adds the i-th value to slot i-1; e.g. with items 2, calling sums("A",3,5) twice leaves A
      // at [6,10] and returns 6. Passing more values than items throws.
      for (int i=1;i<arguments.size();i++) {
        SimpleNumber value = (SimpleNumber) arguments.get(i);
        v[i-1] += value.getAsNumber().longValue();
      }
      // Always returns slot 0, whichever slots were changed.
      return new SimpleNumber(v[0]);
    }
  };

  public TObjSummation(int capacity, int items) {
    htSum = new Hashtable<String, long[]>(capacity);
    this.items = items;
  }
  /**
   * With one slot, only sum(key), sum(key,0,value) and sums with a single value fit.
   */
  public TObjSummation(int capacity) {
    htSum = new Hashtable<String, long[]>(capacity);
    this.items = 1;
  }
  public long sum(String key, int item, long amount) {
    long[] v = htSum.get(key);
    if (v==null) {
      v = new long[items];
      htSum.put(key,v);
    }
    v[item]+=amount;
    return v[item];
  }
  /**
   * E.g. on a fresh table, two calls with "A" return 1 and then 2.
   */
  public long sum(String key) {
    long[] v = htSum.get(key);
    if (v==null) {
      v = new long[items];
      htSum.put(key,v);
    }
    v[0]++;
    return v[0];
  }
  @Override
  public TemplateModelIterator iterator() throws TemplateModelException {
    return new SummationIterator();
  }
  @Override
  public TemplateModel get(String name) throws TemplateModelException {
    if (name.equals("sum")) { //sum(key[,item,value])
      return mthdSum;
    } else if (name.equals("sums")) { //sums(key[,value1,...]) - 값을 순서대로 각 항목에 더함
      return mthdSums;
    } else {
      long[] v = htSum.get(name);
      return v==null ? null : new SumValues(name, v);
    }
  }
  /**
   * Reports non-empty even when no key has been added.
   */
  @Override
  public boolean isEmpty() throws TemplateModelException {
    return false;
  }
}
