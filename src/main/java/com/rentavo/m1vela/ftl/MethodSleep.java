package com.rentavo.m1vela.ftl;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

class MethodSleep implements TemplateMethodModelEx {
    public Object exec(List args) throws TemplateModelException {
        if( args.size() != 1 )
            throw new TemplateModelException( "sleep method needs 1 paramerter(type)");
        
        String newnm = args.get(0).toString() ;
        int t = Integer.parseInt(newnm) ;
        try {
			Thread.sleep(t) ;
		} catch (InterruptedException e) { 
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
        
    	
        return new SimpleNumber(Thread.interrupted()?-1:0) ;
    } 
}
