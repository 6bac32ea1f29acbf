package com.rentavo.m1vela.ftl;

import com.rentavo.m1vela.ffd.FFDefinition;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleNumber;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Map;

class MethodPut implements TemplateMethodModelEx {
    RuntimeContext ctx =  null ; 
    MethodPut(RuntimeContext ctx){
    	this.ctx = ctx ;
    }
    public Object exec(List args) throws TemplateModelException {
        
        boolean dotPath = false ; 
        if( args.size() < 3 )
            throw new TemplateModelException( "put method needs just 3 paramerters");
        
        if( args.size() >= 4 )
            dotPath = Boolean.parseBoolean(args.get(3).toString());
        
        Object o = args.get(0);
        if(o instanceof SimpleHash ){
            SimpleHash  h = (SimpleHash) o ;
            if( dotPath )
                FFDefinition.upsert( h , args.get(1).toString(), args.get(2) ) ;
            else
                h.put(args.get(1).toString(),args.get(2)) ;
            return new SimpleNumber( h.size() ) ;
        }
        if(o instanceof Map ){
            Map  h = (Map) o ;
            if( dotPath )
                FFDefinition.upsert( h , args.get(1).toString(), args.get(2) ) ;  
            else
                h.put(args.get(1).toString(),args.get(2)) ;
            
            return new  SimpleNumber( h.size()) ;
        }
        
        throw new TemplateModelException( "put method ( 1st parameter must be a Hash )" + (o==null?"NULL":(o+" = "+o.getClass().getName()))) ;
    } 
}
