/*
 * Creates a memcached client for a host and port and wraps it for templates with the shared
 * VelaObjectWrapper. If creating the client throws an IOException, the trace is printed and null
 * is returned.
 */
package com.rentavo.m1vela.ftl.obj;

import com.rentavo.m1vela.ftl.VelaObjectWrapper;

import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.net.InetSocketAddress;

import net.spy.memcached.MemcachedClient;

public class TObjFactory {
	static VelaObjectWrapper wrapper = new VelaObjectWrapper();

	public static TemplateModel memcached(String host, int port) throws TemplateModelException {
		Object o;
		try {
			o = new MemcachedClient(new InetSocketAddress(host, port));
			return wrapper.wrap(o);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
