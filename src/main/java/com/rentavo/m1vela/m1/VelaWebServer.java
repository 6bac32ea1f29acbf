/*
 * Starts a web server that accepts HTTP connections, plus HTTPS ones when a key store is
 * configured, and hands each socket to a Worker. main must call loadProps first: it may unpack a
 * jar beside the web root, reads settings from the global class properties and from
 * xweb.properties under the root, fills the static maps, and may start a Crontab. Only after that
 * are the FreeMarker configurations and workers set up. The static threads vector is the shared
 * pool that both acceptor loops take Workers from. urlmap resolves request paths against
 * urlmappings.
 */
package com.rentavo.m1vela.m1;

import com.syrinex.m1.vela.util.Crontab;
import com.rentavo.m1.ipc.IPCFunctions;
import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1vela.ftl.VelaObjectWrapper;

import freemarker.template.Configuration;
import freemarker.template.TemplateExceptionHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

/**
 * This is a generic web server. read from a properties file
 */

public class VelaWebServer implements HttpConstants {

	static ConcurrentHashMap hFileEncodings = new ConcurrentHashMap();
	static Configuration cfg = new Configuration();
	
	/**
	 * Loads templates from the M1_HOME directory, set in main; unlike cfg it gets no custom object
	 * wrapper.
	 */
	static Configuration cfgEngine = new Configuration();
	public static Configuration getConfiguration(){
		return cfg;
	}

	/** print to stdout */
	protected static void p(String s) {
		System.out.println(s);
	}

	/**
	 * Generated once per JVM when the class loads, so it stays the same for the process lifetime.
	 */
	static String cron_sessionid = UUID.randomUUID().toString();
	static Crontab ctab=null;
	
	static Logger log=null;
	
    protected static Properties props = new Properties();

	/**
	 * Pool of Worker objects; both acceptor loops lock on this vector before removing its first
	 * element.
	 */
	static Vector<Worker> threads = new Vector<Worker>();
	public static Map<String,Map> sessions = Collections.synchronizedMap(new Hashtable<String,Map>());
	
	/** xweb.sessionContexts 설정의 key:value 쌍 */
	static Map<String,String> sessionContexts = Collections.synchronizedMap(new Hashtable<String,String>());
	
	/** key=요청 url 패턴, 값=렌더링할 템플릿 파일(.ftl) */
	public static Map<String,String> urlmappings = Collections.synchronizedMap(new Hashtable<String,String>());

	static File root;
	static File uploaddir;
	
	/**
	 * Overridden by xweb.timeout; loadProps replaces any value of 1000 or less with 5000.
	 */
	static int timeout = 20000;  
	static int sessionsMax = 500;
	static int sessionTimeout = 10800000;
	static int workers = 25;
	static String[] clientPatterns = {".*"};
    /**
     * Filled by loadProps from xweb.allowSpecificDirectory, only with existing directories that
     * pass the root-prefix check.
     */
    static List<File> permittedSpecificDirs=Collections.synchronizedList(new LinkedList<File>());
    public static boolean initalized = false;
    	
	/**
	 * Copies each jar entry under destDir and stamps the file with the entry's time, appending a
	 * line per entry to the jar's .expire log.
	 */
	static void jar2files(String jarFile,String destDir)throws IOException
	{
		JarFile jar = new JarFile(jarFile);
        File jarExpire = new File(jarFile+".expire");
		Enumeration enm = jar.entries();
		while(enm.hasMoreElements()){
			JarEntry je = (JarEntry) enm.nextElement();
			File f = new File(destDir,je.getName());
			if(je.isDirectory()) {
				if( !f.exists() ) {
					f.mkdirs();
					f.setLastModified(je.getTime());
				}
				continue;
			}
            if(!f.getParentFile().exists())
            	f.getParentFile().mkdirs();
            
            
            // A file whose modification time is equal to or newer than the entry's is kept; e.g.
            // file time T+5 against entry time T logs timediff=5 and skips.
            if(f.exists() && f.lastModified()>=je.getTime() ) {
            	jarLog(jarExpire,je.getName()+" skipped timediff="+(f.lastModified()-je.getTime())+"\n");
            	continue;
            }            
			InputStream is = jar.getInputStream(je);
			FileOutputStream fos = new FileOutputStream(f);
			if(is!=null) {
				while(is.available() > 0){
				  fos.write(is.read());
				}
				is.close();
			}
			fos.close();
			// Matching the entry time means the check above skips this file on the next extraction
			// unless the jar entry changes.
			f.setLastModified(je.getTime());
			jarLog(jarExpire,je.getName()+" "+new java.util.Date(je.getTime())+"\n");	
			
		}//while
	}
	/**
	 * Opens in append mode, creating the file if absent, so messages accumulate across runs.
	 */
	static void jarLog(File jarfileExpire,String msg) throws IOException{
		FileOutputStream fos = new FileOutputStream(jarfileExpire,true);
		fos.write(msg.getBytes());
		fos.close();
	}
	/**
	 * Returns -1 if the parent directory is missing, -2 if neither <root>.jar nor the root exists,
	 * -3 if extraction throws, else 0; the jar and its .expire log live in the root's parent.
	 */
	static int initRoot(String root)
	{
		File froot = new File(root);
		File fparent = froot.getParentFile();
		if(fparent==null || !fparent.exists()) return -1;
		
		File jarfile = new File(fparent,froot.getName()+".jar");
		File jarfileExpire = new File(fparent,froot.getName()+".jar.expire");
		if(!jarfile.exists()) 
			return froot.exists() ? 0:-2;
		// Extraction appends to the .expire file, making it newer than the jar, so later starts
		// skip unpacking until the jar itself is replaced.
		if(froot.exists() && jarfileExpire.exists() && jarfileExpire.lastModified() > jarfile.lastModified() )
			return 0;
		
		try{
			jarLog(jarfileExpire, "\n\n"+jarfile.getAbsolutePath()+"  extracted.. "+(new java.util.Date())+"\n");
			jar2files(jarfile.getAbsolutePath(),fparent.getAbsolutePath());
		}catch(Exception ex){
			ex.printStackTrace();
			return -3;
		}		
		return 0;
	}
	
    /**
     * The local props shadows the static VelaWebServer.props, which is loaded separately from
     * xweb.properties below; M1_HOME must be set, since new File(null) throws
     * NullPointerException.
     */
    static void loadProps() throws IOException {
    	Properties props = ClassProperties.global;
    	
		File m1home = new File(System.getenv("M1_HOME"));

		String r = props.getProperty("xweb.root",(new File(m1home,"webapp")).getAbsolutePath()) ;
		// A failed init only prints a message; root is still assigned and startup continues.
		if(initRoot(r)<0)
		{
			System.out.println(" http context root init failed("+r+")"); 
		}		
		root = new File(r).getAbsoluteFile();
		
		// Colon-separated list; a directory is allowed only when the root's canonical path does
		// not start with its own, e.g. with root /srv/webapp, /srv is denied and /data/files is
		// allowed.
		r = props.getProperty("xweb.allowSpecificDirectory");		
		if(r!=null){
			String[] dirs = (r==null) ? null:r.split(":");
			for(String dir:dirs){
				File fdir = new File(dir);
				if(!fdir.exists()) System.out.println( dir+" directory not found.");
				else if(!fdir.isDirectory()) System.out.println( dir+" is not a directory.");
				else if(!root.getCanonicalPath().startsWith(fdir.getCanonicalPath())){
					System.out.println( fdir.getCanonicalPath()+" directory: access allowed.");
					permittedSpecificDirs.add(fdir);
				}
				else{
					System.out.println( fdir.getCanonicalPath()+" directory: access denied.");
				}
			}

		}
		
		r = props.getProperty("xweb.timeout");
		if (r != null) {
			timeout = Integer.parseInt(r);
		}
		r = props.getProperty("xweb.workers");
		if (r != null) {
			workers = Integer.parseInt(r);
		}
		r = props.getProperty("xweb.sessionsMax");
		if (r != null) {
			sessionsMax = Integer.parseInt(r);
		}
		r = props.getProperty("xweb.sessionTimeout");
		if (r != null) {
			sessionTimeout = Integer.parseInt(r);
		}
		
		// Expects pattern=template pairs separated by commas; a pair without '=' leaves toks with
		// one element and throws ArrayIndexOutOfBoundsException.
		String urldefs = props.getProperty("xweb.url.map");
		if(urldefs != null) {
			String[] defs = urldefs.split(",");
			for(String def : defs) {
				String[] toks = def.split("=");
				urlmappings.put(toks[0], toks[1]);
			}
		}
		// Put after the configured pairs, so it replaces any configured template for the same key.
		urlmappings.put("/restapi/admin/{PATH1}", "/restapi.admin.ftl");
		
		// The Crontab is created and started only when this file exists under M1_HOME/lib.
		File cfile = new File(System.getenv("M1_HOME")+File.separator+"lib"+File.separator+"m1crontab.xweb.properties"); 
		if(cfile.exists()) {
			Crontab.logger = Logger.getRootLogger();
			ctab = new Crontab(cfile.getAbsolutePath(),new SchedulePage());
			ctab.start();
		}
	   	  // Re-reads the setting with trim, so surrounding spaces are accepted here; the earlier
	   	  // value serves as the default.
	   	  sessionsMax = Integer.parseInt(props.getProperty("xweb.sessionsMax",""+sessionsMax).trim());     
		// Entries are key:value or a bare key mapped to itself; e.g. "a:b, c" stores a to b and c
		// to c, and blank entries are skipped.
		String scs = props.getProperty("xweb.sessionContexts");
		if(scs!=null)
		{
			String[] tokss = scs.split(",");
			for(String ctx:tokss){
				if(ctx.trim().equals("")) continue;
				String[] kv = ctx.split(":");
				String key = "";
				String value="";
				key = kv[0].trim();
				value = kv.length==1?kv[0].trim():kv[1].trim();
				System.out.println("sessionContext "+key+" to "+value);
				sessionContexts.put(key,value);
			}			
		}
		// The default ".*" means the value is never null here; entries are split on commas into
		// clientPatterns.
		String pats = props.getProperty("webqm.acceptables",".*");				
		if(pats!=null)
		{
			String[] tokss = pats.split("\\,");
			clientPatterns = tokss;
			for(int i=0;i<clientPatterns.length;i++){
				System.out.println(" Acceptable IP Pattern ("+i+")="+clientPatterns[i]);
			}			
		}		
		if (root == null) {
			root = new File(System.getProperty("user.dir"));
		}
		if (timeout <= 1000) {
			timeout = 5000;
		}
		if (workers < 25) {
			workers = 5;
		}
		
		log = Logger.getRootLogger();
		if (log == null) {
			p("logging to stdout");
		}
		
		// Loaded into the static props; a missing or unreadable file is only logged and the server
		// still starts.
		File f = new File(root + File.separator + "xweb.properties");
		try {
		    InputStream is = new BufferedInputStream(new FileInputStream(f));
		    VelaWebServer.props.load(is);
		    is.close();
		}catch(Exception ex)
		{
			log.info("MIME/Content-type check 설정이 없거나 오류."+f.getAbsolutePath());
		}		
		
		// Defaults to root/upload when unset or empty; the directory is created if it does not
		// exist.
		String updir = (String)VelaWebServer.props.get("upload-dir");
		if(updir==null || updir.equals(""))
			updir = root.getAbsolutePath()+File.separator+"upload";
		uploaddir = new File(updir).getAbsoluteFile();
		if(!uploaddir.exists())
			uploaddir.mkdirs();
	}    
	
	static void printProps() {
		log.info("root=" + root);
		log.info("timeout=" + timeout);
		log.info("workers=" + workers);
		log.info("sessionsMax="+sessionsMax);
		log.info("sessionTimeout="+sessionTimeout);
	}
    
	/**
	 * Turns each key's {NAME} segments into ([^/]+) groups, stores NAME to the matched segment in
	 * restparam and returns the first matching template, or null; Hashtable order is undefined, so
	 * when several keys match, which one wins is unspecified.
	 */
	public static String urlmap(Map<String, String> restparam, String urlpath){
		
		Iterator<Map.Entry<String, String>> itr = urlmappings.entrySet().iterator();
		while(itr.hasNext()){
		
			Map.Entry<String, String> e = itr.next();
			
			String urlp = e.getKey();

			String reg = urlp.replaceAll("\\{[^/]+\\}", "([^/]+)");
			
			Pattern patValue = Pattern.compile(reg);
			Matcher m1 = patValue.matcher(urlp);
			Matcher m2 = patValue.matcher(urlpath);
			
			// Example: key /restapi/admin/{PATH1} and path /restapi/admin/users give PATH1=users
			// and return /restapi.admin.ftl; m1 matches the key against its own regex to recover
			// the placeholder text.
			if(urlpath.matches(reg) && m1.find() && m2.find() && m1.groupCount() == m2.groupCount()) {			
				// {NAME} placeholders become parameter names; group 0 is the whole match
				for(int i=1; i<=m2.groupCount(); i++)
					restparam.put(m1.group(i).substring(1, m1.group(i).length()-1), m2.group(i));
				
				return e.getValue();
			}
		}
		
		return null;
	}
	/** start the server */
	public static void main(String[] a) throws Exception {
		// Default HTTP port; the first command-line argument overrides it.
		int port = 8080;
		int portHttps = 443;

		if (a.length > 0) {
			port = Integer.parseInt(a[0]);
		}
		loadProps();
		printProps();
		// -- 초기화 종료.
		initalized = true;
		
		
		try{
		// Polls once a second until IPC reports ready; if the native library or class cannot load,
		// the wait ends and startup continues without it.
		while(!com.rentavo.m1.ipc.IPCFunctions.initialized())
		{
			System.out.println("IPC 초기화 중입니다.");
			try{ Thread.sleep(1000);}catch(InterruptedException e){e.printStackTrace();}
		}
		System.out.println(" IPC 연결 성공.");
		}catch(UnsatisfiedLinkError e){System.out.println("FATAL JNI Load error. SharedMemory function off");}catch(NoClassDefFoundError e){System.out.println("FATAL JNI Load error. SharedMemory function off");}
		
		
		// Sets 1024 as the default only when the system property is not already set.
		System.setProperty("m1.vela.text.max",
				System.getProperty("m1.vela.text.max")==null?"1024":System.getProperty("m1.vela.text.max"));
		
		try {	
			// Template errors are rethrown rather than logged, so callers of cfg and cfgEngine see
			// the exception.
			cfg.setDirectoryForTemplateLoading(root);
			cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
			cfg.setLogTemplateExceptions(false);		
			
			cfgEngine.setDirectoryForTemplateLoading(new File(System.getenv("M1_HOME")));
			cfgEngine.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
			cfgEngine.setLogTemplateExceptions(false);		
			
			
		}catch(IOException e)
			{e.printStackTrace();}	
		cfg.setObjectWrapper(new VelaObjectWrapper());		
		
		
		// Each worker gets its own named thread and is also added to the pool so the acceptors can
		// hand it sockets.
		for (int i = 0; i < workers; ++i) {
			Worker w = new Worker();
			(new Thread(w, "worker #" + i)).start();
			
			threads.addElement(w);
		}
		
		try{
			// HTTPS starts only when javax.net.ssl.keyStore is non-empty; its port comes from
			// m1.https.port, default 24443.
			if(!System.getProperty("javax.net.ssl.keyStore", "").equals("")){
				portHttps = Integer.parseInt(System.getProperty("m1.https.port", "24443"));
				
	            SSLServerSocketFactory sslserversocketfactory =
	                (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
				final SSLServerSocket sss = 
		   			       (SSLServerSocket) sslserversocketfactory.createServerSocket(portHttps);    
		            
				System.out.println("##### START HTTPS/SSL SERVICE ..... port:"+portHttps);
				
		    // Runs its own accept loop; an accept IOException is printed and the loop keeps going.
		    Thread t = new Thread(new Runnable(){
		    public void run(){
		      while(true){
		      SSLSocket s=null;
		      try{
		    	  s= (SSLSocket)sss.accept();
		      }catch(IOException e){e.printStackTrace();continue;}
		      
		      Worker w=null;
			 	
				synchronized (threads){
					// When the pool is empty, a fresh Worker gets the socket before its thread
					// starts, and it is not added to threads here.
					if (threads.isEmpty()) {
						Worker ws = new Worker();
						ws.setSocket(s);
						(new Thread(ws, "additional worker by https")).start();
					}
					else{
					w = threads.elementAt(0);
					threads.removeElementAt(0);
					w.setSocket(s);
					}
				}
		      
		      }
		      }
		    });		
		    
		    t.start();
			}			
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		
		
		byte[] ip = { 0, 0, 0, 0 };
		// The HTTP accept loop runs on the main thread, so main never returns once it is reached.
		ServerSocket ss = new ServerSocket(port);
		System.out.println("##### START HTTP SERVICE ..... port:"+port);
		
		while (true) {
			Socket s = ss.accept();
			Worker w = null;
			synchronized (threads) {
				if (threads.isEmpty()) {
					Worker ws = new Worker();
					ws.setSocket(s);
					(new Thread(ws, "additional worker")).start();
				}
				else{
					w = threads.elementAt(0);
					threads.removeElementAt(0);
					w.setSocket(s);
				}
			}
			
		}
	}
	
}
