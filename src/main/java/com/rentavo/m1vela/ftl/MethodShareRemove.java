package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

class MethodShareRemove implements TemplateMethodModelEx{
    public Object exec(List args) throws TemplateModelException{
        if( args.size() < 1 )
            throw new TemplateModelException( "shareremove needs 1 paramerter(key)");


        RuntimeMethods.modelMap.remove(args.get(0).toString())  ;
        return 0 ;

    }
}
