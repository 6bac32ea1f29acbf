/*
 * Starts an HTTP or HTTPS template server. main loads settings, extracts the web root from a jar
 * when needed, waits until IPC reports ready and configures the FreeMarker configurations, then
 * accepts connections forever. Each accepted socket goes to the first idle Worker in the shared
 * threads pool, or to a new thread when that pool is empty. The static root, uploaddir, cfg,
 * sessions and urlmappings are shared with classes such as SchedulePage, and loadProps must run
 * before they are usable. urlmap resolves request paths against the placeholder patterns in
 * urlmappings.
 */
package com.syrinex.m1.vela;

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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

public class KBVelaWebServer implements HttpConstants {
	public static Configuration getConfiguration(){
		return cfg;
	}
	/**
	 * Loads templates from the web root, while cfgEngine loads from M1_HOME. Both are configured
	 * in main after loadProps.
	 */
	static Configuration cfg = new Configuration();
	static Configuration cfgEngine = new Configuration();
	static String cron_sessionid = UUID.randomUUID().toString();
	/**
	 * Print a String.
	 */
	protected static void p(String s) {
		System.out.println(s);
	}
	
	static Crontab ctab = null;

	/** The Logger to log to. */
	static Logger log = null;

	/** Properties loaded from xweb.properties under the context root. */
	protected static Properties props = new Properties();

	/** Idle worker pool. */
	static Vector<Worker> threads = new Vector<Worker>();

	/**
	 * Keys are session ids. The map is synchronized per call only, so callers that check and then
	 * insert, like SchedulePage, lock it themselves.
	 */
	public static Map<String, Map> sessions = Collections.synchronizedMap(new LinkedHashMap<String, Map>());

	static Map<String, String> sessionContexts = Collections.synchronizedMap(new Hashtable<String, String>());

	/**
	 * Maps URL patterns with {NAME} placeholders to template paths. loadProps fills it and urlmap
	 * reads it.
	 */
	public static Map<String, String> urlmappings = Collections.synchronizedMap(new Hashtable<String, String>());

	
	static File root;
	static File uploaddir;
	static int timeout = 20000;
	static int sessionsMax = 500;
	static int workers = 25;
	static String[] clientPatterns = { ".*" }; // regex for acceptables
	/**
	 * Set before the IPC wait in main, so it is already true while IPC may still be starting.
	 */
	public static boolean initalized = false;;
	/**
	 * Extracts every jar entry under destDir and appends one line per file to the jar's ".expire"
	 * log. Files whose modification time is at least the entry time are left as they are.
	 */
	static void jar2files(String jarFile,String destDir) throws IOException{
		JarFile jar = new JarFile(jarFile);
		
		File jarExpire = new File(jarFile+".expire");
		for(Enumeration<JarEntry> enm = jar.entries();enm.hasMoreElements();){
			JarEntry je = enm.nextElement();
			
			
			File f = new File(destDir, je.getName() );


	
			if(je.isDirectory()){
				if(!f.exists() ){
					f.mkdirs();		
					f.setLastModified(je.getTime());
				}
			}else{
				if(!f.getParentFile().exists()){
					f.getParentFile().mkdirs();
				}

				// Extracted files get the entry's own time below, so an unchanged entry gives
				// timediff 0 and is skipped on the next run.
				if(f.exists() && f.lastModified() >= je.getTime()){
					jarLog(jarExpire,je.getName()+" skipped timediff="+(f.lastModified()-je.getTime())+"\n");
					continue;
				}
					
				InputStream is = jar.getInputStream(je);
				FileOutputStream fos = new FileOutputStream(f);
				if(is != null)
				{
					// Copies one byte per read while available() reports pending bytes.
					while(is.available()>0){
						fos.write(is.read());
					}
					is.close();
				}
				fos.close();

				f.setLastModified(je.getTime());
				jarLog(jarExpire,je.getName()+" "+new Date(je.getTime())+"\n");

			}
		}
	}

	
	static void jarLog(File jarfileExpire,String msg) throws IOException{
		FileOutputStream fos = new FileOutputStream(jarfileExpire,true);
		fos.write(msg.getBytes());
		fos.close();
	}
	
	/**
	 * Returns 0 when the root is ready and -1 when its parent directory is missing. Returns -2
	 * when neither the directory nor a sibling "<name>.jar" exists, and -3 when extraction throws.
	 * For root /x/webapp it uses /x/webapp.jar and the marker /x/webapp.jar.expire, and extracts
	 * into /x.
	 */
	static int initRoot(String root){
		File froot = new File(root);
				
		File fparent = froot.getParentFile();
		if(fparent != null && fparent.exists()){
			File jarfile = new File(fparent,froot.getName()+".jar");
			File jarfileExpire = new File(fparent,froot.getName()+".jar.expire");		

			if(!jarfile.exists()){
				
				
				if(froot.exists()){
					return 0;
				}
				return -2; // failed.
			}
			// Every extraction appends to the marker, so a marker newer than the jar means the jar
			// has not changed since the last extraction.
			if(froot.exists() && jarfileExpire.exists() && jarfileExpire.lastModified() > jarfile.lastModified()){
				// already extracted after the jar was last modified
				return 0;
			}
			
			try {
				
				jarLog(jarfileExpire,"\n\n"+jarfile.getAbsolutePath()+"  extracted.. "+new Date()+"\n");
				jar2files(jarfile.getAbsolutePath(), fparent.getAbsolutePath());
				return 0;
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return -3;
		}
		
		return  -1;
	}

	/**
	 * Needs the M1_HOME environment variable; new File(null) throws NullPointerException when it
	 * is absent.
	 */
	static void loadProps() throws IOException {
		// Shadows the static props, which are filled from xweb.properties further down.
		Properties props = ClassProperties.global;
		File m1home = new File(System.getenv("M1_HOME"));

		String r = props.getProperty("xweb.root", new File(m1home, "webapp").getAbsolutePath());
		// A failure is only printed, and startup goes on with the configured path.
		if(initRoot(r)<0){
			System.out.println(" http context root init failed("+r+")");
		}
		root = new File(r).getAbsoluteFile();
		
		r = props.getProperty("xweb.timeout");
		if (r != null)
			timeout = Integer.parseInt(r);

		r = props.getProperty("xweb.workers");
		if (r != null)
			workers = Integer.parseInt(r);

		String urldefs = props.getProperty("xweb.url.map");
		if (urldefs != null) {
			// Expects comma-separated "pattern=template" pairs; a pair without "=" throws
			// ArrayIndexOutOfBoundsException.
			String defs[] = urldefs.split(",");
			for (String def : defs) {
				String toks[] = def.split("=");
				urlmappings.put(toks[0], toks[1]);
			}
		}
		// Added after the configured mappings, so it replaces any configured entry with the same
		// key.
		urlmappings.put("/restapi/admin/{PATH1}", "/restapi.admin.ftl");
		File cfile = new File(System.getenv("M1_HOME") + File.separator + "lib" + File.separator + "m1crontab.xweb.properties");
		if (cfile.exists()) {
			Crontab.logger = Logger.getRootLogger();
			// Started only when the crontab file exists, with SchedulePage running each due
			// template.
			ctab = new Crontab(cfile.getAbsolutePath(), new SchedulePage());
			ctab.start();
		}

		sessionsMax = Integer.parseInt(props.getProperty("xweb.sessionsMax", "" + sessionsMax).trim());
		String scs = props.getProperty("xweb.sessionContexts");
		if (scs != null) {
			for (String ctx : scs.split(",")) {
				if (ctx.trim().equals("")) {
					continue;
				}
				// "key:value" maps key to value and a bare "key" maps to itself, e.g. "a:b,c"
				// gives a to b and c to c.
				String[] kv = ctx.split(":");
				String key = "";
				String value = "";
				key = kv[0].trim();
				value = (kv.length == 1) ? kv[0].trim() : kv[1].trim();
				System.out.println("sessionContext " + key + " to " + value);
				sessionContexts.put(key, value);
			}
		}
		String pats = props.getProperty("webqm.acceptables", ".*");
		if (pats != null) {
			clientPatterns = pats.split("\\,");
			for (int i = 0; i < clientPatterns.length; i++) {
				System.out.println(" Acceptable IP Pattern (" + i + ")=" + clientPatterns[i]);
			}
		}

		if (root == null) {
			root = new File(System.getProperty("user.dir"));
		}

		// E.g. a configured 800 becomes 5000, while 1500 stays.
		if (timeout <= 1000) {
			timeout = 5000;
		}

		// Any count under 25 becomes 5, e.g. 10 gives 5 while 30 stays 30.
		if (workers < 25) {
			workers = 5;
		}

		log = Logger.getRootLogger();
		if (log == null) {
			p("logging to stdout");
		}

		File f = new File(root + File.separator + "xweb.properties");
		try {
			InputStream is = new BufferedInputStream(new FileInputStream(f));
			// Loaded into the static props, where upload-dir is read from below.
			KBVelaWebServer.props.load(is);
			is.close();
		} catch (Exception ex) {
			log.info("MIME/Content-type check 설정이 없거나 오류." + f.getAbsolutePath());
		}

		String updir = (String) KBVelaWebServer.props.get("upload-dir");

		if (updir == null || updir.equals("")) {
			updir = root.getAbsolutePath() + File.separator + "upload";
		}
		uploaddir = new File(updir).getAbsoluteFile();

		if (!uploaddir.exists()) {
			uploaddir.mkdirs();
		}
	}

	static void printProps() {
		log.info("root=" + root);
		log.info("timeout=" + timeout);
		log.info("workers=" + workers);
	}

	/**
	 * url에 param map을 매칭
	 * 
	 * @param restparam
	 * @param urlpath
	 * @return
	 */
	public static String urlmap(Map<String, String> restparam, String urlpath) {

		// Turns each {NAME} placeholder into a ([^/]+) group and returns the template of the first
		// key whose pattern matches the whole urlpath. When several keys match, Hashtable
		// iteration order, not insertion order, decides which one wins.
		for (Iterator<Map.Entry<String, String>> itr = urlmappings.entrySet().iterator(); itr.hasNext();) {
			Map.Entry<String, String> e = itr.next();
			String urlp = e.getKey();

			String reg = urlp.replaceAll("\\{[^/]+\\}", "([^/]+)");

			Pattern patValue = Pattern.compile(reg);

			// The pattern is also matched against its own key, so each group yields the
			// placeholder text. For key "/restapi/admin/{PATH1}" and path "/restapi/admin/users",
			// group 1 maps "PATH1" to "users". Group 0 also stores the whole key minus its first
			// and last character, "restapi/admin/{PATH1", mapped to "/restapi/admin/users".
			Matcher m1 = patValue.matcher(urlp);
			Matcher m2 = patValue.matcher(urlpath);

			if (urlpath.matches(reg) && m1.find() && m2.find() && (m1.groupCount() == m2.groupCount())) {
				for (int i = 0; i <= m2.groupCount(); i++) {
					restparam.put(m1.group(i).substring(1, m1.group(i).length() - 1), m2.group(i));
				}
				return e.getValue();
			}
		}

		return null;
	}

	/**
	 * . start worker threads. . while true: . . accept a connecetion . . get
	 * worker thread . . give connection to worker thread
	 */
	public static void main(String args[]) throws Exception {

		int port = 8080;
		if (args.length > 0) {
			port = Integer.parseInt(args[0]);
		}

		loadProps();
		printProps();

	
		initalized=true;
		// Polls once a second until IPC is ready; no socket is opened before that.
		while(!IPCFunctions.initialized()){
			System.out.println("IPC 초기화 중입니다.");
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Keeps any value already set and defaults to 1024 otherwise.
		System.setProperty("m1.vela.text.max",(System.getProperty("m1.vela.text.max")==null)?"1024":System.getProperty("m1.vela.text.max"));
		System.out.println(" IPC 연결 성공.");
		try {

			cfg.setDirectoryForTemplateLoading( root);

			// Rethrowing lets callers such as SchedulePage see template errors, including
			// StopException.
			cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
			cfg.setLogTemplateExceptions(false);

			cfgEngine.setDirectoryForTemplateLoading(new File(System.getenv("M1_HOME")));
			cfgEngine.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
			cfgEngine.setLogTemplateExceptions(false);
			
		}
		catch (IOException e) {
			e.printStackTrace();;
		}

		cfg.setObjectWrapper(new VelaObjectWrapper());

		// create worker threads
		for (int i = 0; i < workers; i++) {
			// Pre-started workers go into the idle pool that the accept loop draws from.
			Worker w = new Worker();
			(new Thread(w, "worker #" + i)).start();
			threads.addElement(w);
		}

		// HTTPS is used when the javax.net.ssl.keyStore system property is non-empty. The default
		// factory reads its key store from the standard javax.net.ssl properties.
		if (!System.getProperty("javax.net.ssl.keyStore","").equals("")) {
           SSLServerSocketFactory sslserversocketfactory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
           SSLServerSocket ss = (SSLServerSocket) sslserversocketfactory.createServerSocket(port);
            
            p("start Secure-HTTP(S) service:" + port);
            
            while (true) {
				SSLSocket s = (SSLSocket) ss.accept();
	             Worker w = null;

	            // Holding the pool lock makes taking and removing the first idle worker one step.
	            // When none is idle, a new Worker gets the socket on its own thread and is not
	            // added to the pool here.
	            synchronized (threads) {
	            	if (threads.isEmpty()) {
	            		Worker ws = new Worker();
	            		ws.setSocket(s);
	            		(new Thread(ws, "additional worker")).start();
	            	}
	            	else {
	            		w = threads.elementAt(0);
	            		threads.removeElementAt(0);
	            		w.setSocket(s);
	            	}
	            }
            }
		
		}
		else {
			byte[] ip = { 0, 0, 0, 0 };
			ServerSocket ss = new ServerSocket(port);
			
			p("start HTTP service:" + port);
			while (true) {
				Socket s = ss.accept();
				Worker w = null;
				synchronized (threads) {
					if (threads.isEmpty()) {
						Worker ws = new Worker();
						ws.setSocket(s);
						(new Thread(ws, "additional worker")).start();
					}
					else {
						w = threads.elementAt(0);
						threads.removeElementAt(0);
						w.setSocket(s);
					}
				}
			}
		}
	}

}
