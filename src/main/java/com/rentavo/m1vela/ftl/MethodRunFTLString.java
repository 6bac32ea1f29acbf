package com.rentavo.m1vela.ftl;

import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;

class MethodRunFTLString implements TemplateMethodModelEx {
    RuntimeContext ctx =  null ; 
    MethodRunFTLString(RuntimeContext ctx){
    	this.ctx = ctx ;
    }
    @Override
    public Object exec(List args) throws TemplateModelException {
        if( args.size() < 3 )
            throw new TemplateModelException( "runFTLString method needs  3 paramerters( templateName, data-model, templateString ) ");
        
        Writer out = null ;
        OutputStream fout = null ;
        try{
            out = new StringWriter();  
            
            Object tName = args.get(0) ;
            Object tModel = args.get(1) ;
            String tStr = args.get(2).toString();
            Template t = new Template(tName.toString(),new StringReader( tStr ) ,ctx.getTemplateConfig()) ;
            Map  map = RootModel.create() ;
            map.put( "input",  tModel ) ;
            map.put( "m1",   new RuntimeContext() ) ;
            t.process(map, out ) ;
            out.close();
            return out.toString() ;
            
        }catch(IOException e){  
            throw new TemplateModelException( "runFTLString method exeption ) " + e.getMessage() ) ;
        }catch (TemplateException e) {  
            throw new TemplateModelException( "runFTLString method exeption ) " + e.getMessage() ) ;
        }finally{
            if( out != null ) try{out.close();}catch(IOException e){e.printStackTrace();}
            if( fout != null ) try{fout.close();}catch(IOException e){e.printStackTrace();}
         
            
        }
         
    } 
}
