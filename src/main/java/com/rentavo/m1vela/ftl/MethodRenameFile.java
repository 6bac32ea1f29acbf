package com.rentavo.m1vela.ftl;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class MethodRenameFile implements TemplateMethodModelEx{
    @Override
    public Object exec(List args) throws TemplateModelException {
        if( args.size() < 1 )
            throw new TemplateModelException( "renameFiles needs 1+paramerter(s)(string basepath[,pattern,grep,replace])");
        List<String> fileList = new ArrayList<String>() ;
        File basePath = new File(args.get(0).toString()) ; 
        String[] patterns = args.size()>1?args.get(1).toString().split(","):".*\\.sql,.*\\.properties,.*\\.ftl,.*\\.sh".split(",") ;
        String grepWord = args.size()>2?args.get(2).toString():null ;
        String replaceWord = args.size()>3?args.get(3).toString():null ;
        try{
             if( basePath.exists() ) renameFiles( basePath, patterns,fileList,grepWord,replaceWord ) ;
        }catch(Exception e){} 
        return  fileList ; 
    } 

     private void renameFiles( File basePath, String[] patterns,List<String> fileList,String grepWord,String replaceWord){
        File[] files = basePath.listFiles() ;
        SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
        for( File file : files){
             if( file.isFile() ){
                 String name = file.getAbsolutePath() ;
                 for(String pat: patterns) 
                     if(name.matches(pat.trim())){
                        fileList.add( name+","+file.length() + "," + sdf.format(new Date(file.lastModified())) ) ;
                        if( grepWord != null && !grepWord.equals("") && replaceWord != null ) 
                             if( file.getName().indexOf(grepWord) >= 0 ){ 
                                 String newname = file.getName().replace(grepWord, replaceWord)   ;
                                 File newfile = new File(file.getParentFile(),newname) ;
                                 file.renameTo( newfile )   ;
                                 fileList.add( ":rename,0," +  newfile.getName()   ) ;
                             }
                     }
             }else if( file.isDirectory() )
                 renameFiles(file,patterns,fileList,grepWord,replaceWord) ; 
        }
    } 
}
