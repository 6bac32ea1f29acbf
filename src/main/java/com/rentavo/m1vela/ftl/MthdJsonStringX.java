/*
 * Serializes a template value to a UTF-8 JSON string with DslJson. Plain Java maps and lists pass
 * through unchanged. FreeMarker models are first unwrapped to Java values: sequences and extended
 * hashes go through the ListForSequenceModel and MapForHashModel adapters, and booleans, scalars
 * and numbers become their Java equivalents.
 */
package com.rentavo.m1vela.ftl;

import com.dslplatform.json.DslJson;

import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateNumberModel;
import freemarker.template.TemplateScalarModel;
import freemarker.template.TemplateSequenceModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

// -----------------------------------------------------------------------------
@SuppressWarnings({ "rawtypes", "unused" })
class MthdJsonStringX implements TemplateMethodModelEx {
	// --------------------------------------------------------
	RuntimeContext ctx = null;
	MthdJsonStringX(RuntimeContext ctx) {
		this.ctx = ctx;
	}
	// --------------------------------------------------------
	public Object exec(List ls) throws TemplateModelException {

		if (ls.size() <= 0) return null;

		Object v = ls.get(0);
		// A fresh DslJson instance is built on every call.
		DslJson<Object> json = new DslJson();
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		try {
			
			// Map and List values skip conversion entirely.
			if (v instanceof Map || v instanceof List) {
				
			} else {
				// Branch order decides the result for a model that implements several interfaces;
				// a sequence that is also a hash becomes a list. Any unmatched type reaches
				// DslJson as is.
				if (v instanceof TemplateSequenceModel) {
					v = new ListForSequenceModel((TemplateSequenceModel)v);	
					
				} else if (v instanceof TemplateHashModelEx) {
					v = new MapForHashModel((TemplateHashModelEx)v) ;
                    
                } else if (v instanceof TemplateBooleanModel) {
                    v = new Boolean(((TemplateBooleanModel) v).getAsBoolean());
                    
                } else if (v instanceof TemplateScalarModel) {
                    v = ((TemplateScalarModel) v).getAsString();
                    
                } else if (v instanceof TemplateNumberModel) {
                    v = ((TemplateNumberModel) v).getAsNumber();
                } 
            }
            
			json.serialize(v, os);
		
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		return new String(os.toByteArray(), StandardCharsets.UTF_8);
		
	}
}
// -----------------------------------------------------------------------------
