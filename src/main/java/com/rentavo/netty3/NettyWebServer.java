/*
 * Runs an HTTP server on Netty 3 whose settings live in static fields that request handlers also
 * read. main takes the port from the first argument (default 8080) and calls loadProps. loadProps
 * extracts a sibling .jar into the web root when the jar is newer, reads limits, client IP
 * patterns and xweb.properties, and creates the upload directory. main then waits for IPC before
 * the constructor binds a ServerBootstrap using HttpFtlPipelineFactory over root. loadProps must
 * run first, because the constructor reads root and workers.
 */
package com.rentavo.netty3;

import com.rentavo.m1.ipc.IPCFunctions;
import com.rentavo.m1.util.ClassProperties;
import com.rentavo.netty3.pipeline.HttpFtlPipelineFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

public class NettyWebServer {
	/**
	 * Web root directory; loadProps sets it, and it is handed to the pipeline factory.
	 */
	static File root;
	/**
	 * Milliseconds; loadProps replaces any value of 1000 or less with 5000, so a configured 800
	 * becomes 5000.
	 */
	static int timeout = 20000;
	static int workers = 5;
	/**
	 * Regexes that ConnectionHandler matches against each client IP; the default ".*" accepts
	 * every address.
	 */
	public static String[] clientPatterns = {".*"};
	
	
	/**
	 * Filled from root/xweb.properties; ConnectionHandler uses it for content types, and loadProps
	 * uses it for upload-dir.
	 */
	public static Properties props = new Properties();
	
	public static File uploaddir;
	
	public NettyWebServer(int port) {
		System.out.println(port);
		System.out.println(workers);
		System.out.println(props);
		System.out.println(timeout);
        System.out.println(Arrays.toString(clientPatterns));
		// One boss thread accepts connections, and a fixed pool of "workers" threads does the
		// channel I/O.
		ChannelFactory factory = new NioServerSocketChannelFactory(
				Executors.newFixedThreadPool(1),
				Executors.newFixedThreadPool(workers));

		ServerBootstrap bootstrap = new ServerBootstrap(factory);
		bootstrap.setPipelineFactory(new HttpFtlPipelineFactory(root));

		// Bind and start to accept incoming connections.
		bootstrap.setOption("child.tcpNoDelay", true);
        bootstrap.setOption("child.keepAlive", true);
		
		bootstrap.bind(new InetSocketAddress(port));
	}

	protected static void p(String s) {
		System.out.println(s);
	}
	
	
	
	private static Logger log=null;
	
	/**
	 * Writes every jar entry under destDir and stamps each file with the entry's time, so a later
	 * run skips files it already wrote. Each written or skipped entry is appended to jarFile +
	 * ".expire".
	 */
	static void jar2files(String jarFile, String destDir) throws IOException {
		JarFile jar = new JarFile(jarFile);
		
		File jarExpire = new File(jarFile + ".expire");

		Enumeration<JarEntry> enm = jar.entries();

		while (enm.hasMoreElements()) {
			JarEntry je = enm.nextElement();

			File f = new File(destDir, je.getName());

			if (je.isDirectory()) {
                if(!f.exists()) {
                    f.mkdirs();
                    f.setLastModified(je.getTime());
                }
				continue;
			}

			if (!f.getParentFile().exists()){
				f.getParentFile().mkdirs();
			}

			// skip files that are already up to date
			if ( f.exists() && (f.lastModified() >= je.getTime()) ) {
				// Example: file time 5000 and entry time 4000 gives "skipped timediff=1000".
				jarLog(jarExpire, je.getName() + " skipped timediff="
						+ (f.lastModified()-je.getTime())
						+ "\n");
				continue;
			}

			InputStream is = jar.getInputStream(je);
			FileOutputStream fos = new FileOutputStream(f);

			if (is != null) {
				while (is.available() > 0) {
					fos.write(is.read());
				}
				is.close();
			}

			fos.close();
			// Without this stamp the file keeps the write time, and the up-to-date check would no
			// longer track the jar's entry times.
			f.setLastModified(je.getTime());
			jarLog(jarExpire, je.getName() + " " + new Date(je.getTime()) + "\n");
		}
	}
	
	
	/**
	 * Opens the file in append mode, creating it if absent, so its modification time records the
	 * last write.
	 */
	static void jarLog( File jarfileExpire, String msg) throws IOException {
		FileOutputStream fos = new FileOutputStream(jarfileExpire,true);
		fos.write(msg.getBytes());
		fos.close();
	}
	
	/**
	 * Returns -1 if the parent directory is missing, -2 if neither the jar nor root exists, -3 if
	 * extraction throws, and otherwise 0. For root /opt/m1/webapp it checks /opt/m1/webapp.jar and
	 * /opt/m1/webapp.jar.expire.
	 */
	static int initRoot(String root) {
		File froot = new File(root);
		File fparent = froot.getParentFile();
		if ((fparent==null) || (!fparent.exists())) return -1;
		
		File jarfile = new File(fparent,froot.getName()+".jar");
		File jarfileExpire = new File(fparent,froot.getName()+".jar.expire");
		
		if (!jarfile.exists()) { 
			if (froot.exists()) return 0; 
			else return -2; 
		}
		
		// already extracted after the jar was last modified
		if ( froot.exists() 
				&& jarfileExpire.exists() 
				&& jarfileExpire.lastModified()> jarfile.lastModified()) {
			return 0;
		}
		
		
		try {
			// Writing the log first makes the .expire file newer than the jar, so the next call
			// returns 0 early until the jar changes again.
			jarLog(jarfileExpire, "\n\n" + jarfile.getAbsolutePath() + "  extracted.. " + new Date() + "\n");
		    jar2files(jarfile.getAbsolutePath(), fparent.getAbsolutePath());
		    return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -3;
		}
	}
	
	
	
	
	static void loadProps() throws IOException {
		Properties props = ClassProperties.global;
		String r = props.getProperty("root", props.getProperty("M1_HOME") + File.separator + "webapp");
		// A failed init is only printed; root is still set to r below.
		if (initRoot(r) < 0 ) {
			System.out.println(" http context root init failed(" + r + ")");
		}
		root = new File(r);

		r = props.getProperty("timeout");
		if (r != null)
			timeout = Integer.parseInt(r);
		r = props.getProperty("workers");
		if (r != null)
			workers = Integer.parseInt(r);
		
		
        // Comma-separated; for example "10\\..*,127\\.0\\.0\\.1" yields two patterns, which
        // ConnectionHandler trims before matching.
        String pats = props.getProperty("webqm.acceptables", ".*");
        if(pats != null) {
            clientPatterns = pats.split("\\,");
            for(int i=0; i<clientPatterns.length; i++) {
                System.out.println(" Acceptable IP Pattern (" + i + ")=" + clientPatterns[i]);
            }
        }

		if (root == null)
			root = new File(System.getProperty("user.dir"));

		if (timeout <= 1000)
			timeout = 5000; // @milli sec
		
		if (workers < 25) 
			workers = 5;
		
		log = Logger.getRootLogger();
		if (log == null) p("logging to stdout");
		
		// If the file is missing or unreadable, only a message is printed and props keeps whatever
		// it held.
		File f = new File(root + File.separator + "xweb.properties");
		try {
			InputStream is = new BufferedInputStream(new FileInputStream(f));
			NettyWebServer.props.load(is);			
			is.close();
		} catch(Exception ex) {
			p("MIME/Content-type 설정이 없거나 오류." + f.getAbsolutePath());
		}
		
		
		// An absent or empty upload-dir falls back to root/upload; the directory is created if it
		// does not exist.
		String updir = (String) NettyWebServer.props.get("upload-dir");
		if (updir == null || updir.equals("")) {
			updir = root.getAbsolutePath() + File.separator + "upload";
		}
		
		uploaddir = new File(updir);
		
		if (!uploaddir.exists()) {
			uploaddir.mkdirs();
		}
	}

	static void printProps() {
		p("root=" + root);
		p("timeout=" + timeout);
		p("workers=" + workers);
	}

	public static void main(String[] args) throws Exception {
		int port = 8080;
		
		if (args.length > 0)
			port = Integer.parseInt(args[0]);
		
		loadProps();
	
		printProps();
		// Set once the properties are loaded, before the IPC wait.
		initalized = true;
		
		// Polls once a second; the port is not bound until IPC reports ready.
		while ( !IPCFunctions.initialized()) {
			System.out.println("IPC 초기화 중입니다.");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				log.error("",e);
			}
		}
		System.out.println(" IPC 연결 성공.");
		
		if ( !System.getProperty("javax.net.ssl.keyStore", "").equals("")) {
			new NettyWebServer(port);
		} else {
			new NettyWebServer(port);
		}
	}
	
	public static boolean initalized = false;
	
	
	
}
