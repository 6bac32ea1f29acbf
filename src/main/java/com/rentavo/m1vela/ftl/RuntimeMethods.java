/*
 * Static JSON helpers that convert between Java objects and JSON text, picking the library by a
 * lib number: 0 Jackson, 1 Gson, 2 DSL-JSON, 3 json-simple, and 10 for reading with a lenient
 * Jackson mapper. Caught Jackson and I/O errors are printed and give a null result.
 */
package com.rentavo.m1vela.ftl;

import com.dslplatform.json.DslJson;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.google.gson.Gson;

import freemarker.template.TemplateModelException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONValue;

public class RuntimeMethods {
	static final ConcurrentHashMap<String,Object> modelMap = new ConcurrentHashMap<String,Object>();
	static final LinkedHashMap<String,Object> dupMap = new LinkedHashMap<String,Object>(300000);
	
	public static final String guid4escape = "bd305ba0-9eda-4418-acdc-ae8b6cabffac";
	
    public static String obj2json( Object obj) throws TemplateModelException {
        return obj2json(obj,0);
    }
    
    /**
     * Template values are first turned into plain Java objects by MapForHashModel.ftl2java; an
     * unknown lib returns null, and lib 2 writes to a byte stream decoded as UTF-8.
     */
    public static String obj2json( Object obj, int lib) throws TemplateModelException {
    	obj = MapForHashModel.ftl2java(obj);
        try {
        	if (lib == 0) {
	            ObjectMapper mapper = new ObjectMapper();
	            return mapper.writeValueAsString(obj);
        	} else if (lib==1) {
        		Gson gson = new Gson();
        		return gson.toJson(obj);
        	} else if (lib==2) {
        		DslJson<Object> json = new DslJson<Object>();
        		ByteArrayOutputStream os = new ByteArrayOutputStream();
        		json.serialize(obj, os);
        		return os.toString("UTF-8");
        	} else if (lib==3) {
        		return JSONValue.toJSONString(obj);
        	}
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        } catch (IOException e) {
			e.printStackTrace();
		}
        return null;
    }
    
    public static Object json2obj( String json ) {
        return json2obj( json, 0 );
    }
    /**
     * jacksonMapper0 serves lib 0; jacksonMapper1 serves lib 10 and also accepts raw control
     * characters, such as an unescaped newline, inside JSON strings.
     */
    static ObjectMapper jacksonMapper0 = new ObjectMapper();
    static ObjectMapper jacksonMapper1 = JsonMapper.builder()
			.enable(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS).build();
    /**
     * Null or empty text returns null for every lib; Jackson reads into a generic Object, so JSON
     * objects become Maps and arrays Lists.
     */
    public static Object json2obj( String json, int lib ) {
        if (json == null || json.equals("")) return null;
        TypeReference<Object> typeref = new TypeReference<Object>(){};
        Object o = null;
        try {
        	if (lib == 0 || lib == 10) {
        		ObjectMapper mapper = (lib==10)?jacksonMapper1:jacksonMapper0;
                o = mapper.readValue(json, typeref);
        	} else if( lib == 1 ) {
        		Gson gson = new Gson();
        		return gson.fromJson(json,Object.class);
        	} else if (lib==2) {
        		DslJson<Object> dson = new DslJson<Object>();
        		byte[] bytes = json.getBytes("UTF-8");
        		if (bytes.length<=0) return null;
        		// DSL-JSON needs a target type, so the first byte picks it: '{' reads a Map, '[' a
        		// List, anything else a String, including text with leading whitespace.
        		if (bytes[0]==0x7b)
        			return dson.deserialize( Map.class, bytes, bytes.length);
        		else if (bytes[0]==0x5b)
        			return dson.deserialize( List.class, bytes, bytes.length);
        		else
        			return dson.deserialize( String.class, bytes, bytes.length);
        	} else if (lib==3) {
        		return JSONValue.parse(json);
        	}
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        } catch (IOException e) {
			e.printStackTrace();
		}
        return o;
    }
}
