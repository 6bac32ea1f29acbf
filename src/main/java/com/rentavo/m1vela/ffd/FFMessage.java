/*
 * Defines a fixed-layout record as an ordered set of child definitions and moves data between byte
 * arrays and nested maps. instantiate walks the children in order and decodes each into the map at
 * a running offset. flatten walks them the same way to encode a map back into bytes. Array
 * children repeat their definition once per element. get and resolve pass through to the children;
 * resolve links reference children, which decode nothing until linked.
 */
package com.rentavo.m1vela.ffd;

import com.rentavo.m1vela.ftl.MapForHashModel;

import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateSequenceModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FFMessage extends FFDBase {

	/**
	 * Children by name in definition order; that order is the byte layout.
	 */
	LinkedHashMap<String, FFDBase> fielddefs = new LinkedHashMap<String, FFDBase>();
	
	public FFMessage() {
		super();
	}

	/**
	 * Looks up a child by a dotted path, descending through references: a.b finds child a and asks
	 * it for b; a missing first part gives null.
	 */
	@Override
	public FFDBase get(String name) {
		int p = name.indexOf(".");
		if ( p < 0 )
		{
			FFDBase adef = fielddefs.get(name);
			return adef;
		}
		else
		{
			String nameDomain = name.substring(0, p);
			FFDBase adef = fielddefs.get(nameDomain);
			if ( adef == null )
				return null;
			
			return adef.get(name.substring(p + 1));
		}
	}

	/**
	 * Resolves each child with this message as parent, passing the root on.
	 */
	@Override
	public int resolve(FFDBase root, FFDBase parent) {
		Iterator<FFDBase> itr = fielddefs.values().iterator();
		while ( itr.hasNext() )
		{
			FFDBase sdf = itr.next();
			sdf.resolve(root, this);
		}
		return 0;
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		Iterator<FFDBase> itr = fielddefs.values().iterator();
		sb.append(super.toString() + "{\n");
		while ( itr.hasNext() )
		{
			FFDBase sdf = itr.next();
			sb.append("\t" + sdf + "\n");
		}
		sb.append("}\n");
		return sb.toString();
	}


	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public int instantiate(byte[] dat, int start, int limit, Map<String, Object> map) {
		Iterator<FFDBase> itr = fielddefs.values().iterator();
		int pos = start;
		while ( itr.hasNext() )
		{
			FFDBase sdf = itr.next();
			if ( !sdf.isArray() )
			{
				pos = sdf.instantiate(dat, pos, limit, map);
			}
			else
			{
				int count = sdf.countConst;
				if ( sdf.countRuntime != null )
				{
					// A runtime count is read by the sizeDef path from values already decoded into
					// the same map, so the count field must come earlier in the record.
					Object objcnt = FFDBase.selectNode(map, sdf.sizeDef);
					count = Integer.parseInt(objcnt.toString());
				}
				
				// Elements go to a list under the field name, each decoded into its own map.
				ArrayList arr = new ArrayList();
				map.put(sdf.name, arr);
				// count == -1 reads records until the data runs out
				for ( int i = 0; ( (count == -1) || (i < count) ) && ( (pos + sdf.sizeof() ) <= limit);  i++)
				{
					// The loop also stops before an element that would pass limit, e.g. element
					// size 10 at pos 95 with limit 100 stops there.
					Map m = new  LinkedHashMap();
					arr.add(m);
					pos = sdf.instantiate(dat, pos, limit, m);
				}
								
			}
		}
		return start + sizeof();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public int flatten(Map<String, Object> map, byte[] dat, int start, int limit) {
		Iterator<FFDBase> itr = fielddefs.values().iterator();
		int pos = start;
		while ( itr.hasNext() )
		{
			FFDBase sdf = itr.next();
			if ( !sdf.isArray() )
			{
				pos = sdf.flatten(map, dat, pos, limit);
			}
			else
			{
				int count = sdf.countConst;
				if ( sdf.countRuntime != null )
				{
					Object objcnt = FFDBase.selectNode(map, sdf.sizeDef);
					count = Integer.parseInt(objcnt.toString());
				}
				
				Object oarr = map.get(sdf.name);
				// Arrays supplied as FreeMarker sequences are encoded element by element through a
				// Map view of each hash; elements that are not hashes are skipped.
				if ( oarr != null && oarr instanceof TemplateSequenceModel)
				{
					TemplateSequenceModel ss = (TemplateSequenceModel) oarr;
					try {
						for ( int i = 0; i < ss.size() &&  ((pos + sdf.sizeof() ) <= limit);  i++) {
							Object m = ss.get(i);
							if ( m instanceof TemplateHashModelEx )
							{
								TemplateHashModelEx hm = (TemplateHashModelEx) m;
								pos = sdf.flatten(new MapForHashModel(hm), dat, pos, limit);
							}
						}
					} catch (TemplateModelException e) {
						e.printStackTrace();
					}
					continue;
				}
								
				// Otherwise the value is taken as a list of maps; a null list writes no elements.
				List arr = (List) oarr;
				for ( int i = 0; ( arr != null ) && ( i < arr.size() ) &&  ((pos + sdf.sizeof() ) <= limit);  i++)
				{
					Map m = (Map) arr.get(i);
					pos = sdf.flatten(m, dat, pos, limit);
				}
								
			}
		}
		return start + sizeof();
	}

}
