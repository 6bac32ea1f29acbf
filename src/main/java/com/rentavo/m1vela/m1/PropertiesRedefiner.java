/*
 * Runs a FreeMarker template against a Properties object. The template named by the first
 * whitespace-separated word of param is loaded from the folder that holds path. It receives the
 * properties wrapped as PROPERTIES, along with PARAM, PATH and a fresh RuntimeContext as m1.
 * Output is discarded, so only the template's side effects count. The result is 0 on success, -2
 * on a template error and -1 on an I/O error.
 */
package com.rentavo.m1vela.m1;

import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1vela.ftl.DevNullOutput;
import com.rentavo.m1vela.ftl.RootModel;
import com.rentavo.m1vela.ftl.RuntimeContext;

import freemarker.core.Environment;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;

public class PropertiesRedefiner implements ClassProperties.Redefiner {
	@SuppressWarnings("deprecation")
	public int redefine(String path, Properties properties, String param) {
		try {

			String m1home = System.getenv("M1_HOME"); 
			if (m1home == null)
				m1home = properties.getProperty("M1_HOME", ".")
						.toString();
			
			Configuration cfg = new Configuration();

			cfg.setDirectoryForTemplateLoading(new File(path).getParentFile());

			// For example, param "redef.ftl a b" loads redef.ftl, while the whole string still
			// goes in as PARAM.
			Template temp = cfg.getTemplate(param.split("\\s+")[0]);

			Map input = RootModel.create();
			String debugger = System.clearProperty("m1.ftl.debugger"); // 설정의 재정의 템플릿은 사용자 스크립트가 아니다: 디버거 없이
			input.put("m1", new RuntimeContext());
			// The property is restored right after the RuntimeContext is built, so only that
			// construction runs with it cleared.
			if (debugger != null) System.setProperty("m1.ftl.debugger", debugger);
			input.put("PARAM", param);
			input.put("PROPERTIES", freemarker.ext.beans.BeansWrapper.getDefaultInstance().wrap(properties));
			input.put("PATH", path);

			Writer out = new OutputStreamWriter(new DevNullOutput());

			Environment env = temp.createProcessingEnvironment(input, out);
			env.process();

			out.flush();

			return 0;

		} catch (TemplateException e) {
			e.printStackTrace();
			return -2;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static void main(String[] args) {
		new ClassProperties("A");
	}
}
