/*
 * Before each template runs, copies the request parameters into a Hashtable. When the data model
 * is the servlet's all-scopes hash, it adds that table as request and a new RuntimeContext as m1.
 */
package com.rentavo.m1vela.m1;

import com.rentavo.m1vela.ftl.RuntimeContext;

import freemarker.ext.servlet.AllHttpScopesHashModel;
import freemarker.ext.servlet.FreemarkerServlet;
import freemarker.template.Template;
import freemarker.template.TemplateModel;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FreemarkerServletM1 extends FreemarkerServlet {
	@Override
	protected boolean preTemplateProcess(HttpServletRequest request,
			HttpServletResponse response, Template template, TemplateModel data)
			throws ServletException, IOException {
		Hashtable<String, Object> requestHash = new Hashtable<String, Object>();
		Iterator itr = request.getParameterMap().entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry e = (Map.Entry) itr.next();
			System.out
					.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
			System.out.println(e.getKey().toString());
			// Only the first value of each parameter is kept, because getParameter is used rather
			// than the value array from the map.
			requestHash.put(e.getKey().toString(),
					(Object) request.getParameter(e.getKey().toString()));
		}

		// Any other data model gets neither variable, but the template still runs through the
		// parent.
		if (data instanceof AllHttpScopesHashModel) {
			RuntimeContext ctxRuntime = new RuntimeContext();
			((AllHttpScopesHashModel) data).put("m1", ctxRuntime);
			((AllHttpScopesHashModel) data).put("request", requestHash);
		}
		// Returning the parent's result leaves it to decide whether the template is processed.
		return super.preTemplateProcess(request, response, template, data);
	}

}
