package com.rentavo.m1vela.ftl;

import freemarker.core.Environment;
import freemarker.template.SimpleNumber;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MethodSaveText implements TemplateMethodModelEx {
    Pattern patVar = Pattern.compile("\\$\\{[^\\}\\$]+\\}") ;
    RuntimeContext ctx =  null ; 
    MethodSaveText(RuntimeContext ctx){
    	this.ctx = ctx ;
    }
    public String replaceVars( String value,TemplateHashModelEx hash ) throws TemplateModelException {
        if(hash == null || value.indexOf("$") < 0 )  return value;
        value = value.trim();

        // replace ${name} from the hash, then system properties, then environment
        while(true){
            Matcher m = patVar.matcher(value) ;
            if( m.find() == false) return value ;
            String sKey = value.substring(m.start( ), m.end( ))  ;
            String varName = sKey.substring(2,sKey.length()-1).trim() ;
            Object oValue = null;
            if(hash != null)
                oValue = hash.get(varName) ;
            if( oValue == null ){
                oValue = System.getProperty(varName) ;
                if(oValue == null )
                    oValue = System.getenv(varName) ;
            }
            String  sValue = oValue==null?"" :oValue.toString() ;   
            value = value.replace(sKey,sValue) ;

        }

    }
    @Override
    public Object exec(List args) throws TemplateModelException {
        if( args.size() < 2 )
            throw new TemplateModelException( "saveText method needs  2 paramerter( txt,filepath[,hash] ) ");
        
        String  txt =  args.get(0).toString() ; 
        String file = args.get(1).toString();
        String encoding = "" ;
       
        if( args.size() >= 4 )
            encoding = args.get(3).toString();
        
        if( new File(file).isAbsolute() == false ){
            String tnm = Environment.getCurrentEnvironment().getTemplate().getName();
            String troot= (String) ctx.get("template_root");
            File  tfile = new File ( new File(troot) , tnm ); 
            file = tfile.getParent() + File.separator + file;
            
        }

        try{
            
            FileOutputStream fos = null ;
            File f = new File(file) ;
            if( f.getParentFile().exists() == false )
                f.getParentFile().mkdirs();
            fos = new FileOutputStream(f);
            
            if( args.size() >= 3 &&args.get(2) instanceof TemplateHashModelEx )
                txt = replaceVars( txt, (TemplateHashModelEx )  args.get(2) ) ;
            else if( args.size() >= 4 && args.get(3) instanceof TemplateHashModelEx )
                txt = replaceVars( txt, (TemplateHashModelEx )  args.get(3) ) ;
            else
                txt = replaceVars( txt, null  ) ;
                
             
             
            if( args.size() >= 3 &&args.get(2) instanceof TemplateScalarModel )
                encoding = args.get(2).toString() ;
            else if( args.size() >= 4 && args.get(3) instanceof TemplateScalarModel )
                encoding = args.get(3).toString() ;
            
            byte[] d = encoding.equals("")? txt.getBytes():txt.getBytes( encoding ) ;
            fos.write(d) ;
            fos.close();
            return new SimpleNumber(0) ;
            
        }catch(Exception e){
            if(ctx.log!=null)
                ctx.log.error("saveText "+file, e);
            else
                e.printStackTrace();
            return new SimpleNumber(-1) ;
        }
         
    } 
}
