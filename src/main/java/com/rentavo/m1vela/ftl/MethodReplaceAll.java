package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

class MethodReplaceAll implements TemplateMethodModelEx {
    @Override
    public Object exec(List args) throws TemplateModelException {
        if( args.size() < 3 )
            throw new TemplateModelException( "replaceAll method needs just 3 paramerters(regex,replace) ");
        if( args.get(0) == null ) return "" ;
        String src = args.get(0).toString();
        String regex = args.get(1).toString();
        String rep = args.get(2).toString();

        return src==null?"":src.replaceAll( regex, rep) ;
         
    } 
}
