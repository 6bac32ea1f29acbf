package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

class MethodSharePut implements TemplateMethodModelEx{
    public Object exec(List args) throws TemplateModelException{
        if( args.size() < 2 )
            throw new TemplateModelException( "shareput needs 2 paramerter(key,value)");


        RuntimeMethods.modelMap.put(args.get(0).toString(), args.get(1) );
        return 0 ;

    }
}
