/*
 * Fills ${...} placeholders in a message template from a FreeMarker hash, or hands both arguments
 * to VarConverter as strings when the second is not a hash. var2messageEx copies every hash entry
 * into a local map as text and scans the template once. Each placeholder the hash cannot answer
 * directly is computed from a field name plus colon-separated s, m, f and t functions. A second
 * pass substitutes every map entry into a copy of the template, and any placeholder still left
 * makes the result null, which exec turns into an empty string.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1.frwx.xconn.target.VarConverter;

import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// -----------------------------------------------------------------------------
@SuppressWarnings({ "rawtypes" })
class MethodVar2MessageEx implements TemplateMethodModelEx {
	// -----------------------------------------------------------
	public Object exec(List ls) throws TemplateModelException {
		// Both arguments are required, even though a null in either one just yields an empty
		// string below.
		if (ls.size() != 2) {
			throw new TemplateModelException(
					"var2messageex method needs just 2 paramerters(template string,Hash|var string) ");
		}
		if (ls.get(0) == null) {
			return "";
		}
		if (ls.get(1) == null) {
			return "";
		}
		// A hash is expanded here with the function syntax; any other value is passed to
		// VarConverter as its string form.
		if (ls.get(1) instanceof TemplateHashModelEx) {
			StringBuffer sb = var2messageEx(ls.get(0).toString(), (TemplateHashModelEx) ls.get(1));
			return sb == null ? "" : sb.toString();

		} else {
			StringBuffer sb = VarConverter.var2messageex(ls.get(0).toString(), ls.get(1).toString());
			return sb == null ? "" : sb.toString();
		}
	}

	// -----------------------------------------------------------
	public StringBuffer var2messageEx(String template, TemplateHashModelEx hash) throws TemplateModelException {
		// The lazy group stops at the first closing brace, so "${a}" captures "a" and braces
		// cannot nest inside a placeholder.
		Pattern pattern = Pattern.compile("\\$\\{(.*?)?\\}"); // ${}
		Matcher matcher = pattern.matcher(template);

		Map<String, Object> vmap = new HashMap<String, Object>();

		// Each value is stored as its toString text, so numbers and sequences are substituted in
		// their FreeMarker string form.
		TemplateCollectionModel cols = hash.keys();
		for (TemplateModelIterator itr = cols.iterator(); itr.hasNext();) {
			String Key = itr.next().toString();
			String value = hash.get(Key).toString();

			vmap.put(Key, (Object) value);
		}

		while (matcher.find()) {
			String capture = matcher.group(1);
			Object OValue = hash.get(capture);
			// Only placeholders with no hash entry reach the function section, and its result is
			// then stored under the full placeholder text; a plain existing key is left for the
			// substitution pass.
			if (OValue == null) {
				// function section
				String value = null;
				// Stays "N/A" when the placeholder has no colon or its field name is not in the
				// map.
				String rValue = "N/A";
				int indexOf = capture.indexOf(":");

				if (indexOf != -1) {
					String fieldname = capture.substring(0, indexOf);
					// The split keeps the leading colon, so the first element is empty and is
					// skipped by the length check; "tel:s(0,3)" gives fieldname "tel" and
					// functions ["", "s(0,3)"].
					String[] functions = capture.substring(indexOf).split("\\:");

					OValue = vmap.get(fieldname);
					if (OValue != null) {
						value = OValue.toString();
						rValue = value;

						for (String function : functions) {
							// Anything shorter than three characters cannot hold a name, an
							// opening and a closing parenthesis, so "t()" is the shortest accepted
							// function.
							if (function.length() < 3) {
								continue;
							}
							// With one index the tail is kept; with two the end is clamped to the
							// value length, so "0101234567" gives "010" for s(0,3) and "1234567"
							// for s(3,99). A start past the length leaves the previous result.
							if (function.startsWith("s(")) // sub string
							{
								String[] args = function.substring(2, function.length() - 1).split(",");
								for (int i = 0, opm = args.length; i < opm; i++) {
									args[i] = args[i].trim();
								}
								int startIdx = -1;
								int finishIdx = -1;
								if (args.length == 1) {
									startIdx = Integer.parseInt(args[0]);

									if (startIdx <= value.length()) {
										rValue = value.substring(startIdx);
									}
								}
								if (args.length >= 2) {
									startIdx = Integer.parseInt(args[0]);
									finishIdx = Integer.parseInt(args[1]);

									if (startIdx <= value.length()) {
										if (finishIdx > value.length()) {
											finishIdx = value.length();
										}

										rValue = value.substring(startIdx, finishIdx);
									}
								}
							}
							if (function.startsWith("m(")) // masking
							{
								rValue = "";
								String[] args = function.substring(2, function.length() - 1).split(",");
								for (int i = 0, opm = args.length; i < opm; i++) {
									args[i] = args[i].trim();
								}
								// Masks are ordered by string comparison, not by length, and the
								// first one at least as long as the value is used, otherwise the
								// last.
								Arrays.sort(args);
								// use the first mask at least as long as the value, or the last one
								for (int len = value.length(), i = 0, m = args.length; i < m; i++) {
									if (len <= args[i].length() || i == m - 1) {
										String arg = args[i];
										int argLen = arg.length();
										// Each '*' in the mask hides the character at that
										// position and any other mask character keeps it, so
										// "abcde" with mask "12***" gives "ab***"; positions
										// beyond a shorter mask are copied unchanged.
										for (int j = 0, jm = value.length(); j < jm; j++) {
											if (j < argLen && arg.charAt(j) == '*') {
												rValue += "*";
											} else {
												rValue += value.charAt(j);
											}
										}
										break;
									}
								}
							}
							if (function.startsWith("f(")) // format
							{
								String args = function.substring(2, function.length() - 1).trim();
								// The last character of the pattern picks the conversion, so with
								// "%05d" the value "42" is parsed as an int and becomes "00042". A
								// parse or format failure gives "N/A", and any other final letter
								// keeps the previous result.
								String varType = args.substring(args.length() - 1, args.length());
								Object var = null;

								try {
									if (varType.equals("s")) {
										var = value;
										rValue = String.format(args, var);
									} else if (varType.equals("f")) {
										var = Double.parseDouble(value);
										rValue = String.format(args, var);
									} else if (varType.equals("d")) {
										var = Integer.parseInt(value);
										rValue = String.format(args, var);
									}
								} catch (Exception e) {
									rValue = "N/A";
								}
							}
							if (function.startsWith("t(")) // trim
							{
								rValue = value.trim();
							}

							// Each result feeds the next function, so functions chain left to
							// right and "s(0,3):m(*)" masks the already cut text.
							value = rValue;
						}

					} // OValue
				}

				// save to map
				vmap.put(capture, (Object) rValue);
			}
		}

		// Substitution works on a copy of the template and stops early once no "${" is left.
		StringBuffer retBuf = new StringBuffer(template);
		Set<String> keySet = vmap.keySet();
		for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext()
				&& retBuf.indexOf("${") != -1;) {
			String Key = iterator.next().toString();
			String newKey = "${" + Key + "}";
			String Value = vmap.get(Key).toString();
			int sbIdx = 0;
			int sbCnt = 0;
			int pos = 0;
			// The search resumes after the inserted value, so a value containing its own
			// placeholder is not expanded again, and at most 4096 occurrences of one key are
			// replaced. Keys processed later still scan from the start and can match inside
			// earlier inserted values.
			for (int i = 0; (sbIdx = retBuf.indexOf(newKey, pos)) != -1 && i < 4096; i++) {
				retBuf.replace(sbIdx, sbIdx + newKey.length(), Value);

				pos = sbIdx + Value.length();

				sbCnt++;
			}

		}

		// Any leftover placeholder, including one introduced by an inserted value, makes the whole
		// result null rather than a partly filled string.
		if (retBuf.indexOf("${") != -1) {
			return null;
		}

		return retBuf;
	}
}
// -----------------------------------------------------------------------------
