/*
 * Wraps a nested statistics map and its list of level column names so a template can loop over it;
 * each iterator() call starts a fresh TObjStatRowIterator over the same map.
 */
package com.rentavo.m1vela.ftl.obj;

import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;

import java.util.List;
import java.util.Map;

/**
 * Statistic Collection
 *
 */
class TObjStatRowCollection implements TemplateCollectionModel {

  private final Map<Object, Object> statMap;
  private final List<String> classList;

  public TObjStatRowCollection(Map<Object, Object> statMap, List<String> classList) {
    this.statMap = statMap;
    this.classList = classList;
  }

  @Override
  public TemplateModelIterator iterator() throws TemplateModelException {
    return new TObjStatRowIterator(statMap, classList);
  }
}
