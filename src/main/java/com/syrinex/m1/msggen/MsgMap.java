package com.syrinex.m1.msggen;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XML 규칙으로 전문(또는 Map)을 SMS 문구로 만든다.
 *
 * <pre>
 * &lt;msgmap&gt;
 *   &lt;field name="TRCD" offset="0" length="4"/&gt;
 *   &lt;format desc=".." Svc_s="SMS" callback="15880000" uid="" errorOnMatch="0"
 *           rcvphone="PHONE" format="%s님 %s원 입금"&gt;
 *     &lt;if field="TRCD" value="0100" op="==|!=" match="equal|regex|find"/&gt;  (or valueField="OTHER")
 *     &lt;value field="NAME"/&gt; &lt;value field="40,12" type="3"/&gt;   (2 금액, 3 숫자, 그 외 문자열)
 *   &lt;/format&gt;
 * &lt;/msgmap&gt;
 * </pre>
 * A field reference is a field name, "offset,length", or "$name" (map input only). The first format whose tests
 * all hold is used; errorOnMatch != 0 makes the match an error with that code. No match: errCode -1, mapCount 0.
 */
public class MsgMap {
	Map<String, MsgField> fields = new LinkedHashMap<String, MsgField>();
	ArrayList<MsgFormat> formats = new ArrayList<MsgFormat>();
	Map<MsgFormat, MsgField> rcvFields = new LinkedHashMap<MsgFormat, MsgField>();

	public boolean loadDefinition(String xmlPath) {
		fields.clear();
		formats.clear();
		rcvFields.clear();
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xmlPath))
					.getDocumentElement();
			NodeList nl = root.getElementsByTagName("field");
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				MsgField f = field(e.getAttribute("offset") + "," + e.getAttribute("length"));
				f.name = e.getAttribute("name");
				fields.put(f.name, f);
			}
			nl = root.getElementsByTagName("format");
			for (int i = 0; i < nl.getLength(); i++)
				formats.add(format((Element) nl.item(i)));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	MsgFormat format(Element e) {
		MsgFormat mf = new MsgFormat(e);
		mf.formatString = e.getAttribute("format");
		mf.desc = e.getAttribute("desc");
		mf.Svc_s = e.getAttribute("Svc_s");
		mf.callback = e.getAttribute("callback");
		mf.uid = e.getAttribute("uid");
		if (e.hasAttribute("errorOnMatch"))
			mf.setErrorOnMatch(Integer.parseInt(e.getAttribute("errorOnMatch")));
		if (e.hasAttribute("rcvphone"))
			rcvFields.put(mf, field(e.getAttribute("rcvphone")));
		NodeList nl = e.getElementsByTagName("if");
		for (int i = 0; i < nl.getLength(); i++) {
			Element t = (Element) nl.item(i);
			String match = t.getAttribute("match");
			int op = t.getAttribute("op").equals("!=") ? IfTest.NOTEQUAL : IfTest.EQUAL;
			Object v = t.hasAttribute("valueField") ? field(t.getAttribute("valueField")) : t.getAttribute("value");
			mf.mfTests.add(new IfTestPattern(field(t.getAttribute("field")), op, v, match.equals("regex")
					? IfTestPattern.PT_PATTERN : match.equals("find") ? IfTestPattern.PT_FIND : IfTestPattern.PT_EQUAL));
		}
		nl = e.getElementsByTagName("value");
		for (int i = 0; i < nl.getLength(); i++) {
			Element v = (Element) nl.item(i);
			String type = v.getAttribute("type");
			mf.values.add(new MsgValue(field(v.getAttribute("field")), type.equals("") ? 0 : Integer.parseInt(type)));
		}
		return mf;
	}

	// 필드 이름, "offset,length" 또는 "$이름"
	MsgField field(String ref) {
		MsgField f = fields.get(ref);
		if (f != null)
			return f;
		f = new MsgField();
		String[] ol = ref.split(",");
		if (ol.length == 2) {
			f.offset = Integer.parseInt(ol[0].trim());
			f.length = Integer.parseInt(ol[1].trim());
		}
		f.name = ref;
		return f;
	}

	public boolean map(byte[] data, int start, MappingResult mr) {
		for (MsgFormat mf : formats)
			if (mf.test(data, start)) {
				MsgField rf = rcvFields.get(mf);
				return result(mf, mf.format(data, start), rf == null ? "" : rf.getString(data, start), mr);
			}
		return result(null, "", "", mr);
	}

	public boolean map(Map dic, MappingResult mr) {
		for (MsgFormat mf : formats)
			if (mf.test(dic)) {
				MsgField rf = rcvFields.get(mf);
				String rcv = rf == null ? null : rf.getString(dic);
				return result(mf, mf.format(dic), rcv == null ? "" : rcv, mr);
			}
		return result(null, "", "", mr);
	}

	boolean result(MsgFormat mf, String msg, String rcvphone, MappingResult mr) {
		mr.format = mf;
		if (mf == null) {
			mr.errCode = -1;
			mr.mapCount = 0;
			return false;
		}
		mr.msg = msg;
		mr.callback = mf.callback;
		mr.rcvphone = rcvphone.trim();
		mr.Svc_s = mf.Svc_s;
		mr.errCode = mf.getErrorOnMatch();
		return mr.errCode == 0;
	}

	// 정의된 필드로 문자열을 나눈다 (끝을 넘는 필드는 뺀다)
	public Map parse(String s) {
		byte[] bs = s.getBytes();
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (MsgField f : fields.values())
			if (f.offset + f.length <= bs.length)
				m.put(f.name, f.getString(bs, 0));
		return m;
	}

	public Set<String> fieldNames() {
		return fields.keySet();
	}
}
