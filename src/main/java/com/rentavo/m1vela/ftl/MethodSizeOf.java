package com.rentavo.m1vela.ftl;

import com.rentavo.m1vela.ffd.FFMessage;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateSequenceModel;

import java.util.List;

class MethodSizeOf implements TemplateMethodModelEx {
    RuntimeContext ctx =  null ; 
    MethodSizeOf(RuntimeContext ctx){
    	this.ctx = ctx ;
    }
    @SuppressWarnings("unchecked")
    @Override
    public Object exec(List args) throws TemplateModelException {
        if( args.size() < 1 )
            throw new TemplateModelException( "sizeof method needs  1 paramerter(ffd:definition(s))");
        int sizeof = 0 ; 
        for(int p=0;p<args.size();p++){
            Object pffds = args.get(p) ;
            if( pffds instanceof TemplateSequenceModel ){
                TemplateSequenceModel  tsm = (TemplateSequenceModel)pffds ;
	            for(int i=0;i<tsm.size();i++){
	                String ffdMsgName=tsm.get(i).toString();
	                FFMessage mdef  = (FFMessage) ctx.defs.get(ffdMsgName) ;
	                if( mdef == null )
	                    throw new TemplateModelException("sizeof method (FFD:"+ffdMsgName+" not found)"); 

		            sizeof += mdef.sizeof() ;  
	            }
            }else{
            	String ffdMsgName="";
            	int pos = 0 ;
            	ffdMsgName=pffds.toString();
            	FFMessage ffmsg = (FFMessage) ctx.defs.get(ffdMsgName);
                if( ffmsg == null )
                    throw new TemplateModelException("sizeof method (FFD:"+ffdMsgName+" not found)");
            	 
                sizeof += ffmsg.sizeof() ;
            }
        }

         return  new SimpleNumber(sizeof);
    } 
}
