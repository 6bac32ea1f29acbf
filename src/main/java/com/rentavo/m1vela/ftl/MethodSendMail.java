package com.rentavo.m1vela.ftl;

import com.rentavo.email.SendMail;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateException;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.util.List;

class MethodSendMail implements TemplateMethodModelEx {
    RuntimeContext ctx =  null ; 
    MethodSendMail(RuntimeContext ctx){
    	this.ctx = ctx ;
    }
    @Override
    public Object exec(List args) throws TemplateModelException {
        if( args.size() < 1 )
            throw new TemplateModelException( "sendMail method needs  1 paramerter " );
        
        Object tModel = args.get(0) ;
        if(!(tModel instanceof TemplateHashModelEx ) )
            throw new TemplateModelException( "sendMail  paramerter must be a Map instance. " );


        
        try{
            MapForHashModel  m = new MapForHashModel(  (TemplateHashModelEx) tModel ) ;
            
            int r = SendMail.sendMail(m ) ;
            
            return new SimpleNumber(r) ;
        }catch(IOException e){ 
            throw new TemplateModelException( "sendMail method exeption ) " + e.getMessage() ) ;
        }catch (TemplateException e) { 
            throw new TemplateModelException( "sendMail method exeption ) " + e.getMessage() ) ;
        }catch (Exception e) { 
            throw new TemplateModelException( "sendMail method exeption ) " + e.getMessage() ) ;
        }
    } 
}
