// Stand-in for the M1 platform's com.rentavo.m1.ipc.CachedPropertiesEx (not available): named DB caches, one file a name: $M1_HOME/dbcache/<name>.properties (value type "json" or plain text).
package com.rentavo.m1.ipc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.json.simple.JSONValue;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.util.ClassProperties;

public class CachedPropertiesEx {
	static CachedPropertiesEx instance = null;
	Map<String, SimpleCachedProperties> caches = new HashMap<String, SimpleCachedProperties>();

	public static synchronized CachedPropertiesEx getInstance() {
		if (instance == null) instance = new CachedPropertiesEx();
		return instance;
	}

	/** the cache of this name (empty while its file doesn't exist); null if its file can't be read */
	public synchronized SimpleCachedProperties getCachedProperties(String cacheFileTag) {
		SimpleCachedProperties c = caches.get(cacheFileTag);
		if (c == null) {
			c = new SimpleCachedProperties(new File(ClassProperties.m1Home(), "dbcache/" + cacheFileTag + ".properties"));
			if (!c.refreshIfNeed(true)) return null;
			caches.put(cacheFileTag, c);
		}
		return c;
	}

	public String getProperty(String cacheName, String key) {
		SimpleCachedProperties c = getCachedProperties(cacheName);
		if (c == null) return null;
		c.refreshIfNeed(false);
		return c.getProperty(key);
	}

	public synchronized void refreshAll() {
		for (SimpleCachedProperties c : caches.values()) c.refreshIfNeed(false);
	}

	public static class SimpleCachedProperties extends Properties {
		private static final long serialVersionUID = 1L;
		static final String TYPE = "#valueType=";
		File file;
		String valueType = "";
		long loaded = 0;

		SimpleCachedProperties(File file) {
			this.file = file;
		}

		/** re-reads the file if it changed (or always with force); false on a read error */
		public synchronized boolean refreshIfNeed(boolean force) {
			if (!file.isFile() || (!force && file.lastModified() == loaded)) return true;
			try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
				r.mark(256);
				String first = r.readLine();
				valueType = first != null && first.startsWith(TYPE) ? first.substring(TYPE.length()) : "";
				r.reset();
				clear();
				load(r);
				loaded = file.lastModified();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		/** a value, after re-reading the file if it changed (as the other reads) */
		@Override
		public String getProperty(String key) {
			refreshIfNeed(false);
			return super.getProperty(key);
		}

		public String getValueType() {
			return valueType;
		}

		/** the values parsed as JSON */
		public synchronized Map<String, Object> getHashMap() {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			for (String k : stringPropertyNames()) m.put(k, JSONValue.parse(super.getProperty(k)));
			return m;
		}

		/**
		 * replaces the cache with data - a Map, or an SQL whose rows give key (column 1) and value (column 2) -
		 * and writes the file; returns the number of entries, or -1 on error.
		 */
		public synchronized Object storeCache(Object data, String valueType, long backupSizeChange) {
			boolean json = valueType.equalsIgnoreCase("json");
			Map<String, String> m = new LinkedHashMap<String, String>();
			if (data instanceof Map) {
				for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
					Object v = e.getValue();
					m.put(e.getKey().toString(), json ? JSONValue.toJSONString(v) : String.valueOf(v));
				}
			} else {
				try (Connection conn = SMSConnectionFactory.getConnection(); Statement st = conn.createStatement();
						ResultSet rs = st.executeQuery(data.toString())) {
					while (rs.next()) m.put(rs.getString(1), String.valueOf(rs.getString(2)));
				} catch (SQLException e) {
					e.printStackTrace();
					return -1;
				}
			}
			clear();
			putAll(m);
			this.valueType = valueType;
			file.getParentFile().mkdirs();
			try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
				store(w, TYPE.substring(1) + valueType);
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
			loaded = file.lastModified();
			return m.size();
		}
	}
}
