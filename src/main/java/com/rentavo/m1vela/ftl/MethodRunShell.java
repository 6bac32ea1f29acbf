package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateSequenceModel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

class MethodRunShell implements TemplateMethodModelEx {
    RuntimeContext ctx =  null ; 
    MethodRunShell(RuntimeContext ctx){
    	this.ctx = ctx ;
    }
    @Override
    public Object exec(List args) throws TemplateModelException {
        if( args.size() < 1 )
            throw new TemplateModelException( "runShell method needs  1+ paramerter(s)( cmd | cms array[, wait time]   ) ");
        long wait = 0 ;
        if( args.size()>=2 )
            wait = Long.parseLong(args.get(1).toString());
        Object tModel = args.get(0) ;
        
        try{

            Process p = null ;

            if( tModel instanceof TemplateSequenceModel){
                TemplateSequenceModel  tsm = (TemplateSequenceModel) tModel ;
                String [] param = new String[tsm.size()] ;
                for(int i=0;i<tsm.size();i++ )
                    param[i] = tsm.get(i).toString()  ;  

                p = Runtime.getRuntime().exec( param ) ;
            }else
                p = Runtime.getRuntime().exec( tModel.toString() ) ;
                
 
            if( wait == 0 ){ 
            	p.waitFor() ; 
            	return p.exitValue() ;
            }
            
            if( wait > 0 ){
                p.waitFor( wait, TimeUnit.MILLISECONDS ) ;
                int r= p.isAlive() ? -1 : p.exitValue() ;
                p.destroy()  ;
                return r ;
            }
            
            // negative wait: return the process output as bytes
            InputStream pis = p.getInputStream() ;
            ByteArrayOutputStream bao = new ByteArrayOutputStream() ;
            int c =   0;
            while( ( c = pis.read())>= 0) 
                bao.write(c) ;
            byte[] bs = bao.toByteArray() ;
            return new ByteSequence(bs,0,bs.length) ;

            
        }catch(Exception e){ 
            e.printStackTrace();  
            return -1 ; 
        }
         
    } 
}
