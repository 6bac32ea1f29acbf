package com.rentavo.m1vela.ftl;

import freemarker.core.Environment;
import freemarker.template.SimpleNumber;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

class MethodSaveBytes implements TemplateMethodModelEx {
    RuntimeContext ctx =  null ; 
    MethodSaveBytes(RuntimeContext ctx){
    	this.ctx = ctx ;
    }
    @Override
    public Object exec(@SuppressWarnings("rawtypes") List args) throws TemplateModelException {
        if( args.size() < 2 || !(args.get(0) instanceof ByteSequence) )
            throw new TemplateModelException( "saveBytes method needs  2 paramerter( bytes,filepath ) ");
        ByteSequence bs = (ByteSequence) args.get(0) ;

        String file = args.get(1).toString();
        // relative paths are resolved against the current template's directory
        if( !file.startsWith("/")){
        	String tnm = Environment.getCurrentEnvironment().getTemplate().getName();
        	String troot= (String) ctx.get("template_root");
        	File tfile = new File ( new File(troot) , tnm );
        	file = tfile.getParent() + "/" + file ;
        }
        try{
            
			FileOutputStream fos = null ;
            File wfile = new File(file) ;
            if( !wfile.getParentFile().exists() )
            	wfile.getParentFile().mkdirs();
            fos = new FileOutputStream(new File(file));
    		
            byte[] d = bs.getBaseBytes();
            fos.write(d, bs.start(), bs.size()) ;
            fos.close();
            return new SimpleNumber(0) ;
            
        }catch(Exception e){
        	if(ctx.log!=null)
        		ctx.log.error("saveBytes "+file, e);
        	else
        		e.printStackTrace();
        	return new SimpleNumber(-1) ;
        }
         
    } 
}
