// Stand-in for the M1 platform's com.rentavo.m1.ipc.CachedProperties (not available): the DB-cached key/values of all processes, kept in $M1_HOME/dbcache/dbcache.properties and re-read when that file changes.
package com.rentavo.m1.ipc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import com.rentavo.m1.util.ClassProperties;

public class CachedProperties extends Properties {
	private static final long serialVersionUID = 1L;
	static CachedProperties instance = null;
	File file = new File(ClassProperties.m1Home(), "dbcache/dbcache.properties");
	long loaded = 0;

	public static synchronized CachedProperties getInstance() {
		if (instance == null) {
			instance = new CachedProperties();
			instance.refresh();
		}
		return instance;
	}

	@Override
	public String getProperty(String key) {
		refresh();
		return super.getProperty(key);
	}

	/** re-reads the file when it changed since the last read or save */
	public synchronized void refresh() {
		if (!file.isFile() || file.lastModified() == loaded) return;
		try (InputStream in = new FileInputStream(file)) {
			clear();
			load(in);
			loaded = file.lastModified();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized void save() {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			store(out, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		loaded = file.lastModified();
	}
}
