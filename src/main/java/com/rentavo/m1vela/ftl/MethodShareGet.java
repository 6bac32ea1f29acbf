package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

class MethodShareGet implements TemplateMethodModelEx{
    public Object exec(List args) throws TemplateModelException{
        if( args.size() < 1 )
            throw new TemplateModelException( "shareget needs 1 paramerter(key)");

        Object object = RuntimeMethods.modelMap.get(args.get(0).toString());
        if(args.size()==2  && object== null  )
            return args.get(1);
        return object ;

    }
}
