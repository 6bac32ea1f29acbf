package com.rentavo.m1vela.ftl;

import freemarker.core.Environment;
import freemarker.template.SimpleNumber;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

class MethodPrint implements TemplateMethodModelEx {
    RuntimeContext ctx =  null ; 
    MethodPrint(RuntimeContext ctx){
    	this.ctx = ctx ;
    }
    @Override
    public Object exec(List args) throws TemplateModelException {
        
        try {
			Environment.getCurrentEnvironment().getOut().flush();
		} catch (IOException e) {
			e.printStackTrace() ;
		}
        StringWriter writer = new StringWriter() ;
        
        boolean logFTLStack =   RuntimeContext.getIn( ctx.getMapSession(),"logFTLStack",false);
        if(logFTLStack)
        		try {
				writer.append(MethodInstructionStack.getTemplateInstructionStackFormat(ctx));
			} catch (Exception e) {
				throw new TemplateModelException(e.getMessage()) ;
			}
        for(int i = 0; i < args.size(); i++)
        {
            Object o = args.get(i);
            if(o instanceof ByteSequence){
try{
	writer.append(((ByteSequence)o).getAsString()) ;
}catch(TemplateModelException te){
	te.printStackTrace() ;
}            	
            }else if(o instanceof TemplateScalarModel)
                writer.append(((TemplateScalarModel)o).getAsString());
            else
                ctx.printFtlObject(writer, o);
            writer.append("\n");
        }

        System.out.print(writer.toString());
        
        try {
			Environment.getCurrentEnvironment().getOut().flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        return  new SimpleNumber(0) ;
    } 
}
