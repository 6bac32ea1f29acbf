/*
 * Template "new" method that builds an object from a type name matched case-insensitively.
 * Built-in names give context-bound helpers, a map, byte sequences or templates. Several other
 * names load their class by name, so that class may be absent at runtime. A "java:" prefix creates
 * any class by reflection, and a name that matches nothing yields null.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1vela.ftl.obj.JavaFile;
import com.rentavo.m1vela.ftl.obj.TObjFile;
import com.rentavo.m1vela.ftl.obj.TObjSQL;
import com.rentavo.m1vela.ftl.obj.TObjTemplate;

import freemarker.template.SimpleSequence;
import freemarker.template.Template;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.List;

@SuppressWarnings({
	"rawtypes","unchecked"
})
class MethodNew implements TemplateMethodModelEx {
	
	RuntimeContext ctx=null;
	MethodNew(RuntimeContext c){
		ctx=c;
	}
	
	// Loads the class and calls its RuntimeContext constructor. A missing class returns null, but
	// the finally block still runs and logs both the load and the creation failure. Other
	// reflection failures are logged and also end in null.
	private TObject newDynamic(String objNm,String clsImpl) {
		
		
		Class cls=null;
		TObject obj=null;
		try {
			cls=Class.forName(clsImpl);
			Constructor crt=cls.getDeclaredConstructor(RuntimeContext.class);
			obj=(TObject) crt.newInstance(ctx);
			return obj;
		} catch(ClassNotFoundException e) {
			return null;
		} catch (InstantiationException e) {
			ctx.error("newObj "+objNm, e);

		} catch (IllegalAccessException e) {
			ctx.error("newObj "+objNm, e);
			
		} catch (IllegalArgumentException e) {
			ctx.error("newObj "+objNm, e);
			
		} catch (InvocationTargetException e) {
			ctx.error("newObj "+objNm, e);
		
		} catch (SecurityException e) {
			ctx.error("newObj "+objNm, e);

		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} finally {
			if(cls==null)ctx.error("클래스 로딩 실패 "+clsImpl);
			if(obj==null) ctx.error("오브젝트 생성 실패 "+clsImpl);
		}
		return null;
		
	}
	
	
	
	public Object exec(List params) throws TemplateModelException {
		if(params.size() < 1) throw new TemplateModelException("new method needs 1 paramerter(type)");
		String newnm=params.get(0).toString();
		List args=null;
		// These are the arguments after the type name; newJavaObject only uses them when there is
		// exactly one.
		if(params.size()>1) args=params.subList(1, params.size());
		// Only the prefix is matched case-insensitively; the class name after it keeps its case.
		if(newnm.toLowerCase().startsWith("java:")) {
			return newJavaObject(newnm.substring(5),args);
		}else if(newnm.toLowerCase().equals("sql")) {
			TObjSQL sql= new TObjSQL(ctx);
			// An optional second argument sets the data source alias used by the SQL object.
			if(params.size() > 1) {
				//템플릿 데이터 소스 별칭 변경
				sql.setDataSourceName(params.get(1).toString());
			}
			return sql;
		}else if(newnm.toLowerCase().equals("hash")) {
			return new LinkedHashMap();
		}
		else if(newnm.toLowerCase().equals("file")) {
			return new TObjFile(ctx);
		}
		else if(newnm.toLowerCase().equals("javafile")) {
			if(params.size() > 1 && params.get(1) instanceof TemplateScalarModel ) {
				return new JavaFile(params.get(1).toString());
			}
			throw new TemplateModelException("New javafile needs 1 paramerter(path string)");
		}
		else if(newnm.toLowerCase().equals("bytes")) {
			if(params.size() < 2)throw new TemplateModelException("New bytes needs 2 paramerter(type,size)");
			// The size is parsed as an int, so a non-numeric value throws NumberFormatException.
			return new ByteSequence(Integer.parseInt(params.get(1).toString()));
		}
		else if(newnm.toLowerCase().equals("template")) {
			if(params.size() < 2)throw new TemplateModelException("New template needs 2 paramerter(template, path)");
			String tpath=params.get(1).toString();

			Template t;
			try {
				t = ctx.getTemplate(tpath);
			} catch (IOException e) {
				throw new TemplateModelException(e);
			}
			return new TObjTemplate(ctx, t);
		}
		else if(newnm.toLowerCase().equals("tcp")) {
			return newDynamic("tcp", "com.rentavo.m1vela.ftl.obj.TObjTCP");
		}else if(newnm.toLowerCase().equals("fileq")) {
			return newDynamic("fileq", "com.rentavo.m1vela.ftl.obj.TObjFileQ");
		}else if(newnm.toLowerCase().equals("queue")) {
			return newDynamic("queue", "com.rentavo.m1vela.ftl.obj.TObjIPCWriter");
		}else if(newnm.toLowerCase().equals("tiff")) {
			return newDynamic("tiff", "com.rentavo.m1vela.ftl.obj.TObjTiff");
		}else if(newnm.toLowerCase().equals("filereader")) {
			return newDynamic("filereader", "com.rentavo.m1vela.ftl.obj.TObjFileReader");
		}
		else if(newnm.toLowerCase().equals("ftp")) {
			return newDynamic("ftp", "com.rentavo.m1vela.ftl.obj.TObjFtp");
		}		
		return null;
	}
		
	//java 특정 객체를 생성하여 반환한다.
	Object newJavaObject(String clsnm,List inParams) {
		// Constructors are tried in this order: a public RuntimeContext constructor, whose result
		// is returned unwrapped as a TObject; then, with exactly one argument, a single-String
		// constructor given that argument's text; then the public no-arg constructor. Results of
		// the last two are wrapped by VelaObjectWrapper.
		Object retVal=null;
		Class cls=null;
		Object tobj=null;
		try {

			cls = Class.forName(clsnm);
			Constructor []crts=cls.getConstructors();
			int c = 0;
			for (; c < crts.length; c++) {
				Constructor crt=crts[c];
				if(crt.getParameterTypes().length==1  
					&& crt.getParameterTypes()[0].getName().equals(RuntimeContext.class.getName())){
					Object []paras=new Object[1];
					paras[0]=ctx;
					tobj=(TObject) crt.newInstance(paras);
					return tobj;
				}
			}
			//String 인자 하나를 받는 생성자 또는 기본 생성자를 찾는다.
			VelaObjectWrapper vow=new VelaObjectWrapper();
			Constructor noArg=null;
			// One pass both tries the String constructor and remembers a no-arg one, so the String
			// form wins whenever it applies, whatever the constructor order.
			for (c = 0; c < crts.length; c++) {
				Constructor crt=crts[c];
				if(inParams!=null && inParams.size()==1 && 
				   crt.getParameterTypes().length==1  
				   && crt.getParameterTypes()[0].getName().equals(String.class.getName())){
					Object []paras=new Object[1];
					paras[0]=inParams.get(0).toString();
					
					tobj=crt.newInstance(paras);
					return vow.wrap(tobj);
				}else if(crt.getParameterTypes().length==0){
					noArg=crt;
				}
			}
			if(noArg!=null){
				tobj=noArg.newInstance();
				return vow.wrap(tobj);
			}
			// With no usable constructor, the wrapped constructor list is returned so the template
			// can see what the class offers. tobj stays null on this path, so the finally block
			// also logs the creation message.
			SimpleSequence ss=new SimpleSequence();
			for (c = 0; c < crts.length; c++) {
				Constructor crt=crts[c];
				ss.add(vow.wrap(crt));
			}
			return ss;
		}catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}catch (IllegalArgumentException e) {
			e.printStackTrace();
		}catch (InvocationTargetException e) {
			e.printStackTrace();
		}  catch (TemplateModelException e) {
			e.printStackTrace();
		}finally {
			if(cls==null)ctx.fatal("클래스 로딩 실패 "+clsnm);
			if(tobj==null) ctx.fatal("오프젝트 생성 실패 "+clsnm);
		}
		
		return retVal;
	}

}
