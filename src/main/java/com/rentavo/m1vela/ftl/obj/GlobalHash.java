/*
 * Keeps one process-wide root SimpleHash, reached through getInstance, in which templates store
 * named hashes shared across renders. Lookups and inserts on the root are synchronized on the
 * singleton. The getHashAlways variants create and store an empty container on first request so
 * that callers can fill it. Helper methods build new hashes, copy a map or template hash into one,
 * and remove keys from the root or from a nested hash.
 */
package com.rentavo.m1vela.ftl.obj;

import freemarker.ext.beans.HashAdapter;
import freemarker.template.SimpleHash;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GlobalHash {
	private static GlobalHash reg=new GlobalHash();
	public static GlobalHash getInstance(){
		return reg;
	}
	
	SimpleHash hashRoot=new SimpleHash();
	/**
	 * Time in milliseconds of the last putHash call; removals and lazily created entries do not
	 * change it.
	 */
	long tModified=0;
	public  SimpleHash newHash(){
		return new SimpleHash();
	}
	public  SimpleHash newHashWithCapacity(int capacity){
		return new SimpleHash(new HashMap(capacity),null);
	}
	
	/**
	 * Returns an empty hash after printing a message when the input is neither a template hash nor
	 * a Map, and Map keys must be Strings or the cast fails.
	 */
	public SimpleHash hashFrom(Object o) throws TemplateModelException{
		SimpleHash h=new SimpleHash();
		if(o instanceof TemplateHashModelEx) {
			TemplateHashModelEx eh = (TemplateHashModelEx) o;
			TemplateCollectionModel cm=eh.keys();
             TemplateModelIterator  itr=cm.iterator();
             while(itr.hasNext()){
            	String k=itr.next().toString();
            	h.put(k,eh.get(k));
             }
		} else if(o instanceof Map) {
			Map m = (Map) o;
			 Iterator<Map.Entry> itr = m.entrySet().iterator(); 
			while(itr.hasNext()){
				Map.Entry e=itr.next();
				h.put((String)e.getKey(),e.getValue());
			}
		} else {
			System.out.println("globalHash.hashFrom error object is not valid :"+o.getClass().getName());
		}
		
		return h;
	}
	synchronized public Object getHash(String key) throws TemplateModelException{
		return hashRoot.get(key);
	}
	synchronized public Object getHashAlways(String key )  throws TemplateModelException{
		Object o=hashRoot.get(key);
		if(o==null){
			o=(Object)new SimpleHash();
			hashRoot.put(key,o);
			return o;
		}
		return  o;
	}
	
	/* 다중스레드에서 사용하기 위한 Concurrent HashMap을 사용하는 함수 */
	synchronized public Object getConcurrentHashAlways(String key )  throws TemplateModelException{
		Object o=hashRoot.get(key);
		if(o==null){
			o=(Object)new ConcurrentHashMap();
			hashRoot.put(key,o);
			return hashRoot.get(key);
		}
		return  o;
	}

	
	public Object getRoot(){
		return hashRoot;
	}
	
	synchronized public void putHash(String key, Object val) {
		hashRoot.put(key, val);
		tModified=System.currentTimeMillis();
	}

	public long modified(){ return tModified; }
	/**
	 * Unwraps a HashAdapter to its underlying model first, then returns the remaining size of a
	 * SimpleHash or -1 for any other type.
	 */
	public int remove(Object hash,String key) {
		if(hash instanceof HashAdapter) {
		
			HashAdapter ha=(HashAdapter)hash;
			hash=ha.getTemplateModel();
		}
		if(hash instanceof  SimpleHash) {
			SimpleHash sh=(SimpleHash)hash;
			sh.remove(key);
			return sh.size();
		}else {
			System.out.println("REMOVE 오류:"+ hash.getClass().getName() );
			return -1;
		}
	}
	synchronized public int remove(String key) throws TemplateModelException {
		if(hashRoot.get(key)!=null) hashRoot.remove(key);
		return hashRoot.size();
	}
	public int getRootSize() {
		return hashRoot.size();
	}
	

	
}
