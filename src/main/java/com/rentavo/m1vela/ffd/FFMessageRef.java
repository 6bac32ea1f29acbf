/*
 * Field that embeds another message, found by its type name during resolve and used to decode and
 * encode that part of the record. Its size text sets a repeat count: a number fixes it, and +
 * means as many as fit.
 */
package com.rentavo.m1vela.ffd;

import java.util.LinkedHashMap;
import java.util.Map;

public class FFMessageRef extends FFDBase {

	/**
	 * Set by resolve; while null the field decodes and encodes nothing.
	 */
	FFMessage refMsg = null;
	public FFMessageRef() {
		super();
	}
	
	public FFDBase get(String name) {
		return refMsg == null ? null : refMsg.get(name);
	}

	@Override
	public int define(String name, String type, String sizeDef, String alias, String options) {
		super.define(name, type, sizeDef, alias, options);
		sizeDef = sizeDef.trim();
		if ( Character.isDigit(sizeDef.charAt(0)) )
		{
			countConst = Integer.parseInt(sizeDef);
		}
		else if ( sizeDef.equals("+"))
			countConst = -1;
		return 0;
	}
	
	public int resolve(FFDBase root, FFDBase parent)
	{
		super.resolve(root, parent);
		// Looks the referenced message up by type name in the root, and its size becomes this
		// field's size.
		refMsg = (FFMessage) root.get(typeDef);
		if ( refMsg == null )
		{
			System.out.println("FATAL:" + typeDef + " message ref not found!");
		}
		else
			sizeof = refMsg.sizeof();
		
		return 0;
	}

	@Override
	public String toString() {
		return super.toString() + " << REF:" + (refMsg != null ? refMsg.name : "[" + typeDef + "] NOT FOUND ");
	}


	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public int instantiate(byte[] dat, int start, int limit, Map<String, Object> map) {
		if ( refMsg == null ) return start;

		// The end is clamped to limit, but the return still advances by the full referenced size,
		// e.g. start 10, size 20 and limit 25 read to 25 and return 30.
		int posEnd = start + refMsg.sizeof();
		posEnd = posEnd > limit ? limit : posEnd;
		// single definition
		if ( !isArray() )
		{
			Map m = new LinkedHashMap();
			map.put(name, m);
			refMsg.instantiate(dat, start, posEnd, m);
			return start + refMsg.sizeof();
		}
		else
		{
			// Inside an array FFMessage already supplies one map per element, so the fields go
			// straight into it.
			refMsg.instantiate(dat, start, posEnd, map);
			return start + refMsg.sizeof();
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public int flatten(Map map, byte[] dat, int start, int limit) {
		if ( refMsg == null ) return start;

		int posEnd = start + refMsg.sizeof();
		posEnd = posEnd > limit ? limit : posEnd;
		// single definition
		if ( !isArray() )
		{
			// A single reference reads its values from the nested map under its own name.
			Map m = (Map) map.get(name);
			refMsg.flatten(m, dat, start, posEnd);
			return start + refMsg.sizeof();
		}
		else
		{
			refMsg.flatten(map, dat, start, posEnd);
			return start + refMsg.sizeof();
		}
	}
	
}
