/*
 * A SimpleHash that also stores the ObjectWrapper it was built with in a field visible within its
 * package.
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.ObjectWrapper;
import freemarker.template.SimpleHash;

import java.util.LinkedHashMap;
import java.util.Map;

public class VelaHashEx extends SimpleHash {
	ObjectWrapper wrapper=null;
	
	public VelaHashEx(Map map, ObjectWrapper wrapper) {
		super(map, wrapper);
		this.wrapper=wrapper;
		if ( map instanceof LinkedHashMap) {
		}
	}
	
}
