/*
 * Template method dbcacheEx over the CachedPropertiesEx singleton, which holds cache files looked
 * up by tag. No arguments refreshes and returns the whole set, one argument returns one file, and
 * three arguments look up a key in a file with a default. A file whose value type is json is
 * returned as a map, or has its value parsed with json-simple; other files are returned as the
 * properties object or a plain scalar.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1.ipc.CachedPropertiesEx;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

import org.json.simple.JSONValue;

/* Vela - Custom Properties DB - M1 CachedProperties */

class MethodDbCacheEx implements TemplateMethodModelEx {
	CachedPropertiesEx cprops = CachedPropertiesEx.getInstance();
	RuntimeContext ctx = null;

	MethodDbCacheEx(RuntimeContext ctx) {
		this.ctx = ctx;
	}

	public Object exec(List args) throws TemplateModelException {
		if (args.size() == 0) { // M1-Bean mode
			cprops.refreshAll();
			return cprops;
		} else if (args.size() == 1) {
			String cachefileTag = args.get(0).toString();
			// A tag that finds no cache file is a template error, not an empty result.
			CachedPropertiesEx.SimpleCachedProperties cprop = cprops.getCachedProperties(cachefileTag);
			if (cprop == null) {
				throw new TemplateModelException(cachefileTag + " dbcache file loading failure.");
			} else {
				// The file is refreshed if needed before it is returned; the three-argument path
				// does no refresh.
				cprop.refreshIfNeed(false);
				// The value type is compared ignoring case, so "JSON" also selects the map form.
				if (cprop.getValueType().equalsIgnoreCase("json")) {
					return cprop.getHashMap(); // Map
				} else { // string
					return cprop;
				}
			}
		} else if (args.size() == 3) {
			String cachefileTag = args.get(0).toString();
			String key = args.get(1).toString();

			CachedPropertiesEx.SimpleCachedProperties cprop = cprops.getCachedProperties(cachefileTag);
			if (cprop == null) {
				throw new TemplateModelException(cachefileTag + " dbcache file loading failure.");
			} else {
				String value = cprop.getProperty(key);

				if (value == null) {
					// A missing key returns the default argument as passed, without conversion.
					return args.get(2);
				} else {
					String valueType = cprop.getValueType();
					if (valueType.equalsIgnoreCase("json")) {
						// The stored text is parsed, so the result may be a Map, List, String,
						// Number, Boolean or null depending on the value.
						return JSONValue.parse(value);
					} else { // string
						return new SimpleScalar(value);
					}
				}
			}
		} else {
			// Two arguments, or more than three, end here.
			throw new TemplateModelException("dbcacheEx method needs 1 or 3 paramerters(cachefileTag string[, key string, defaultValue]) ");
		}
	}
}
