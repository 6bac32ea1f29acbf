/*
 * Runs FreeMarker templates against a root model holding a RuntimeContext under "m1" plus PROMPT
 * and PROMPTPWD, which read a line or a password from the console. The instance API loads
 * templates from config/vela under M1_HOME and returns the context's "return" value, or -1/-2 on
 * failure. main is a command-line runner that processes the first template parameter and then each
 * further one in turn, carrying over variables the previous script created. It exits with the last
 * script's numeric EXITCODE.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1.util.CommandLineParams;
import com.rentavo.m1.util.Log4jConf;

import freemarker.core.Environment;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateNumberModel;

import java.io.Console;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Vela {
	public static void usage() {
		System.out.println("vela [options] template-scripts");
		System.out.println("options\n-s sourcedatafile \n\n");
	}
	Logger log = null;
	Configuration cfg = new Configuration();

	public Vela() {
		super();
		log = Logger.getLogger("VELA");
		try {
			// The environment variable wins; the system property is the fallback, and its ""
			// default makes the path relative: config/vela.
			String m1home = System.getenv("M1_HOME");
			if ( m1home == null || m1home.equals("") ) {
				m1home = System.getProperty("M1_HOME", "").toString();
			}
			cfg.setDirectoryForTemplateLoading(new File(new File(m1home), "config/vela"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Objects put in the root model are wrapped by VelaObjectWrapper.
		cfg.setObjectWrapper(new VelaObjectWrapper());
	}

	public int runScript(String ftlPath, Map params, Writer out) {
		// A new context on each call, so nothing in m1 carries over between calls of this
		// overload.
		RuntimeContext m1 = new RuntimeContext();
		return runScript(ftlPath,m1,params,out);
	}
	
	public int runScript(String ftlPath, RuntimeContext m1, Map params, Writer out) {
		return runScript(ftlPath,"","",m1,params,out);
	}
	
	/**
	 * Builds a new root model for each run, processes the template into out, then reads the result
	 * from the context.
	 */
	public int runScript(String ftlPath, String ftlPre, String ftlPost, RuntimeContext m1, Map params, Writer out) {
		try {
			Template temp = cfg.getTemplate(ftlPath);
			Map input = RootModel.create();
			input.put("m1", m1);
			input.put("params", params);

			input.put("PROMPT", new TemplateMethodModelEx() {
				public Object exec(List argList) throws TemplateModelException {
					Console c = System.console();
					String iput = c.readLine();
					return iput;
				};
			});
			
			input.put("PROMPTPWD", new TemplateMethodModelEx() {
				public Object exec(List argList) throws TemplateModelException {
					Console c = System.console();
					char[]  iput = c.readPassword();
					return new String(iput);
				};
			});

			Environment env = temp.createProcessingEnvironment(input, out);
			env.process();
			// Flushed so the whole output reaches the writer before the status is returned.
			out.flush();
		} catch (TemplateException e) {
			e.printStackTrace();
			// Template errors return -2 and I/O errors return -1, so both stay apart from
			// script-set values.
			return -2;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		// The result is taken from m1's map stack under "return", with 0 passed as the fallback
		// value.
		int r= RuntimeContext.getIn(m1.getMapStack(), "return", 0);
		return r;
	}
	

	public static void printSection(String title) {
		System.out.println("\n**************************************************");
		System.out.println("*  " + title);
		System.out.println("**************************************************");
	}

	@SuppressWarnings({ "unused", "unchecked" })
	public static void main(String[] args) throws IOException {
		int exitCode=0;
		if ( args.length<1 ) {
			Vela.usage();
			return;
		}
		// The log configuration name comes from -Dlog, with "vela" as the default.
		String logName = System.getProperty("log");
		if ( logName==null ) logName="vela";
		Log4jConf.config(logName);

		Logger.getLogger("VELA");
		CommandLineParams cmds = new CommandLineParams(args);
		boolean isDebug = cmds.getOption("debug", "false").equals("true");
		if (cmds.getParameterCount() <= 0) {
			Vela.usage();
			return;
		}
		// The first parameter is the initial template; later parameters run after it in order.
		String ftlFirst = cmds.getParameter(0, "");
		Configuration cfg = new Configuration();

		// Template root: -Dm1.ftl.home, else M1_HOME, else the current directory; unlike the
		// constructor, config/vela is not appended.
		String ftlhomeDefault=(System.getenv("M1_HOME")==null ? "." : System.getenv("M1_HOME"));
		String ftlhome = System.getProperty("m1.ftl.home", ftlhomeDefault ).toString();

		cfg.setDirectoryForTemplateLoading(new File(ftlhome));
		cfg.setObjectWrapper(new VelaObjectWrapper());
		Template temp = cfg.getTemplate(ftlFirst);

		// Unless the output option is given with a value other than "null", template output goes
		// to DevNullOutput instead of System.out.
		boolean nullout = cmds.getOption("output", "null").equals("null");
		Writer out = new OutputStreamWriter(nullout ? new DevNullOutput() : System.out);

		Map input = RootModel.create();
		RuntimeContext m1 = null;

	
		// A templateroot option, when given, becomes the context root in place of ftlhome.
		String templateRoot = cmds.getOption("templateroot","");
		
		if ( templateRoot.equals("") ){
			m1=new RuntimeContext(isDebug,ftlhome);
		} else {
			m1=new RuntimeContext(isDebug,templateRoot);
		}
		input.put("m1", m1);
		// Scripts can reach the parsed command line through m1.
		m1.put("commandLine", cmds);

		input.put("PROMPT", new TemplateMethodModelEx() {
			public Object exec(List argList) throws TemplateModelException {
				Console c = System.console();
				String iput = c.readLine();
				return iput;
			};
		});
		
		input.put("PROMPTPWD", new TemplateMethodModelEx() {
			public Object exec(List argList) throws TemplateModelException {
				Console c = System.console();
				char[]  iput = c.readPassword();
				return new String( iput);
			};
		});				
		
	
		try {
			boolean bPerformance=false;
            printSection("M1+Vela 0.9 command line tools");
		
			Writer outSub1=out;
			// Option "out0" names a file for the first script's output; "outN" does the same for
			// parameter N.
			String outfile1 =(String)cmds.get("out0"); 
			if ( outfile1 != null ) {
				outSub1=new OutputStreamWriter(new FileOutputStream( outfile1 ));
			}
			printSection("runScript : " + ftlhome + File.separator + ftlFirst +" output="+( outfile1!=null?outfile1:"sysout"));
			Environment env = temp.createProcessingEnvironment(input, outSub1);
			
			// variables known before processing are not carried over to later scripts
			Hashtable<String, String > defaultVars=new Hashtable<String,String>();
			// Names are recorded before process() so that only variables the script creates count
			// as new.
			Iterator<String> itr=env.getKnownVariableNames().iterator();
			while ( itr.hasNext() ) {
			    String key=itr.next();
			    System.out.println("default variable:"+key);
			    defaultVars.put(key, key);
			}
			
			env.process();
			// Only per-script file writers are closed; the shared out stays open for later
			// scripts.
			if ( outSub1 != out ) {
				outSub1.close();
			}

			String nextScript="";
			Environment envPrev=env;
			for ( int p=1 ; p<cmds.getParameterCount() ; p++ ) {
				nextScript = cmds.getParameter(p, "");
				Writer outSub=out;
				String outfile =(String)cmds.get("out"+p); 
				if ( outfile != null ) {
					outSub=new OutputStreamWriter(new FileOutputStream( outfile));
				}
				printSection("nextScript:" + ftlhome + File.separator + nextScript +" output="+( outfile!=null?outfile:"sysout"));
				Template postTemp = cfg.getTemplate( nextScript );
				// The same input map is reused, so m1 and its state are shared by every script.
				Environment envNext = postTemp.createProcessingEnvironment(input,outSub);
				Iterator<String> itr1 =envPrev.getKnownVariableNames().iterator();
				while ( itr1.hasNext() ) {
					String key=itr1.next();
					// Copies each non-default variable into the next script; x=5 set in script one
					// is readable as x in script two.
					if ( defaultVars.get(key) == null ) {
						envNext.setVariable(key, envPrev.getVariable(key));
					}
				}
				envNext.process();
				if ( outSub != out ) {
					outSub.close();
				}
				envPrev=envNext;
			}
			
			// Read from the last processed script; if EXITCODE is not a number, the exit code
			// stays 0.
			TemplateModel exitCodeVar=envPrev.getVariable("EXITCODE");
			if ( exitCodeVar instanceof TemplateNumberModel) {
				System.out.println("EXITCODE: "+exitCodeVar.toString());
				exitCode= ((TemplateNumberModel)  exitCodeVar).getAsNumber().intValue();
			}
			
		} catch (TemplateException e) {
			e.printStackTrace();
			// Template errors end with code -2; I/O errors propagate out of main instead.
			exitCode = -2;
		}

		out.flush();
		System.exit(exitCode);
	}

}
