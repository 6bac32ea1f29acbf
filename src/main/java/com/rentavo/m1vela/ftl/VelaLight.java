/*
 * Processes the single template named by the first argument, from the -Dm1.ftl.home, M1_HOME or
 * current-directory root, and discards the template's normal output. The root model offers console
 * input, PRINT for direct stdout output, SYSENV, M1PROPS and SMSQM. A RuntimeContext is added
 * under "m1" only when -Dvela.use.m1 is set to anything other than "false". Any failure is
 * printed, and main then returns normally.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1.util.ClassProperties;

import freemarker.core.Environment;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class VelaLight {
	public static void main(String[] args) throws IOException {
		
		if ( args.length==0 ) {
			System.out.println("usage: VelaLight ftlpath"); 
			return;
		}
		
		// This is FreeMarker's shared static default configuration, so the wrapper and directory
		// set here change that shared instance.
		Configuration cfg = Configuration.getDefaultConfiguration();
		String ftlhomeDefault=(System.getenv("M1_HOME")==null ? "." : System.getenv("M1_HOME"));
		String ftlhome = System.getProperty("m1.ftl.home", ftlhomeDefault ).toString();
		cfg.setObjectWrapper(new VelaObjectWrapper());
		cfg.setDirectoryForTemplateLoading(new File(ftlhome));
		// Template output is discarded, so visible text has to come through PRINT.
		Writer out = new OutputStreamWriter(new DevNullOutput());
		Map input = RootModel.create();
		
		input.put("PROMPT",new TemplateMethodModelEx() {
			@SuppressWarnings("rawtypes")
			public Object exec(List argList) throws TemplateModelException {
				Console c = System.console();
				String iput = c.readLine();
				return iput;
			}
		});
		
		input.put("PROMPTPWD",new TemplateMethodModelEx() {
			@SuppressWarnings("rawtypes")
			public Object exec(List argList) throws TemplateModelException {
				Console c = System.console();
				char[]  iput = c.readPassword();
				return new String(iput);
			}
		});
		// Read once, so every PRINT call encodes its text with the same charset.
		final String enc = System.getProperty("file.encoding");
		input.put("PRINT",new TemplateMethodModelEx() {
			@SuppressWarnings("rawtypes")
			public Object exec(List argList) throws TemplateModelException {
				if ( argList.size()>0 ){
					try {
						// Writes the first argument's bytes with no newline; PRINT("x", 500)
						// writes x and then pauses 500 ms.
						byte[] bs = argList.get(0).toString().getBytes(enc);
						System.out.write(bs);
						if ( argList.size()>1 ) {
							int sleep=Integer.parseInt(argList.get(1).toString()); 
							Thread.sleep(sleep);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Called with no arguments, PRINT writes just a line break.
					System.out.println();
				}
				return 0;
			}
		});
		
		input.put("SYSENV",new TemplateMethodModelEx() {
			@SuppressWarnings("rawtypes")
			public Object exec(List argList) throws TemplateModelException {
				if ( argList.size()>0 ){
					// Returns the variable's value, or null if it isn't set.
					return System.getenv(argList.get(0).toString());
				   
				}
				return null;
			}
		});
		
		input.put("M1PROPS",new TemplateMethodModelEx() {
			@SuppressWarnings("rawtypes")
			public Object exec(List argList) throws TemplateModelException {
				if ( argList.size()>0 ){
					// Loads properties by the given name through ClassProperties and returns the
					// Properties object for the wrapper to expose.
					Properties props =ClassProperties.loadInstance(argList.get(0).toString()); 
					return props;
				}
				return null;
			}
		});		
	
		
		input.put("SMSQM",new MthdSmsqm(null));

		// Any value other than "false", including "true", enables the context.
		if ( !   System.getProperty("vela.use.m1","false").equals("false") ) {
			RuntimeContext ctx = new RuntimeContext();
			input.put("m1",ctx);
		}

		try {
			Template temp = cfg.getTemplate(args[0]);
			Environment env = temp.createProcessingEnvironment(input, out);
			env.process();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
}
