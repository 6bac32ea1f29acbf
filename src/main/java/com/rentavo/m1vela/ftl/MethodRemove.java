package com.rentavo.m1vela.ftl;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleNumber;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Map;

class MethodRemove implements TemplateMethodModelEx {
    RuntimeContext ctx =  null ; 
    MethodRemove(RuntimeContext ctx){
    	this.ctx = ctx ;
    }
    public Object exec(List args) throws TemplateModelException {
        
        if( args.size() != 2  )
            throw new TemplateModelException( "remove method needs just 2 paramerters");
        
        Object o = args.get(0);
        if(o instanceof SimpleHash ){
            SimpleHash  h = (SimpleHash) o ;
            h.remove(args.get(1).toString()) ;
            return  new SimpleNumber( h.size() ) ;
        }
        if(o instanceof Map ){
            Map  h = (Map) o ;
            h.remove(args.get(1).toString()) ;
            return  new  SimpleNumber( h.size() ) ;
        }
        
        throw new TemplateModelException( "remove method ( 1st parameter must be a Hash )" + o) ;
    } 
}
