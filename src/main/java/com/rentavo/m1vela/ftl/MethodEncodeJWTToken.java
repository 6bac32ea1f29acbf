/*
 * Builds and signs an HMAC JWT from template arguments, returning a SimpleHash that holds token
 * with result "true", or result "false" with an error message. Header and payload may each be a
 * JSON string or a template hash. Strings are parsed to validate them and keep their text minus
 * line breaks, while hashes are serialised with obj2json and lose whitespace after colons and
 * commas. The header's alg is mapped to a HmacSHA name and must match the third argument, which
 * picks the Mac. The signature is the HMAC of "header.payload" in Base64 URL form, appended as the
 * third segment.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1.util.Base64Tool;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

class MethodEncodeJWTToken implements TemplateMethodModelEx {
	@Override
	public Object exec(List args) throws TemplateModelException {
		String header = "";
		String payload = "";
		String algHeader = "";
		String alg = "";
		String secretkey = "";
		String charsetName = "";
		String token = "";
		String error = "";
		SimpleHash sh = new SimpleHash();
		JSONParser parser = new JSONParser();

		// Stays true unless the optional sixth argument overrides it. It applies to the payload
		// and signature segments, while the header is always encoded with true.
		Boolean withoutPadding = true;

		if (args.size() < 5) {
			error = "1st JSON OR JSONString header, 2nd JSON OR JSONString payload, 3rd String algorithm, 4th String secretkey, 5th String charsetName, 6th Boolean withoutPadding (Option)";
			sh.put("result", "false");
			sh.put("error", error);
			return sh;
		}

		if (args.get(0) instanceof SimpleScalar) { 
			// Only CR and LF are stripped, so any other whitespace in the string stays in the
			// signed header exactly as given.
			header = args.get(0).toString().replaceAll("\r\n", "").replaceAll("\n", "");
			try {
				JSONObject joh = (JSONObject)parser.parse(header);
				algHeader = joh.get("alg").toString();
			} catch(ParseException e) {
				e.printStackTrace();
				sh.put("result", "false");
				sh.put("error", "header parsing error");
				return sh;
			}
		} else if ( !(args.get(0) instanceof TemplateHashModel )) {
			error = "1st Must be HashString or Hash data";
			sh.put("result", "false");
			sh.put("error", error);
			return sh;
		} else {
			TemplateHashModel headerHash = (TemplateHashModel)args.get(0);
			header = RuntimeMethods.obj2json(headerHash).replaceAll(":[\\s]+", ":").replaceAll(",[\\s]+", ",");
			algHeader = headerHash.get("alg").toString();
		}

		Pattern pattern = Pattern.compile("^([a-zA-Z]+)([\\d]+)");
		Matcher match = pattern.matcher(algHeader);
		if (!match.find()) {
			error = "Alg must be algorithm + bytes";
			sh.put("result", "false");
			sh.put("error", error);
			return sh;
		}

		// For example, "HS384" becomes "HmacSHA384". Other prefixes such as "RS256" are kept as
		// they are and then fail the supported-algorithm list below.
		if (match.group(1).equals("HS")) {
			algHeader = "HmacSHA" + match.group(2);
		}

		if (args.get(1) instanceof SimpleScalar) {
			try {
				// Parsing here rejects malformed JSON with "payload parsing error". The signed
				// text is the original string without its line breaks.
				JSONObject jop = (JSONObject)parser.parse(args.get(1).toString());
				payload = args.get(1).toString().replaceAll("\r\n", "").replaceAll("\n", "");
			} catch(ParseException e) {
				e.printStackTrace();
				sh.put("result", "false");
				sh.put("error", "payload parsing error");
				return sh;
			}
		} else if ( !(args.get(1) instanceof TemplateHashModel )) {
			error = "2nd Must be HashString or Hash data";
			sh.put("result", "false");
			sh.put("error", error);
			return sh;
		} else {
			payload = RuntimeMethods.obj2json(args.get(1)).replaceAll(":[\\s]+", ":").replaceAll(",[\\s]+", ",");
		}

		if (args.get(2) instanceof SimpleScalar) {
			alg = args.get(2).toString();

			// The comparison ignores case, so "hmacsha256" matches a header alg of "HS256". It is
			// the third argument, not the mapped header value, that reaches Mac.getInstance.
			if (!alg.equalsIgnoreCase(algHeader)) {
				error = "3rd algorithm must be equals 1st alg";
				sh.put("result", "false");
				sh.put("error", error);
				return sh;
			}

			if (alg.equalsIgnoreCase("HMACSHA256") || alg.equalsIgnoreCase("HMACSHA384") || alg.equalsIgnoreCase("HMACSHA512")) {
			} else {
				error = "3rd not suppoted algorithm";
				sh.put("result", "false");
				sh.put("error", error);
				return sh;
			}
		} else {
			error = "3rd Must be String data";
			sh.put("result", "false");
			sh.put("error", error);
			return sh;
		}

		if (args.get(3) instanceof SimpleScalar) {
			secretkey = args.get(3).toString();
		} else {
			error = "4th Must be String data";
			sh.put("result", "false");
			sh.put("error", error);
			return sh;
		}

		if (args.get(4) instanceof SimpleScalar) {
			charsetName = args.get(4).toString();
		} else {
			error = "5th Must be String data";
			sh.put("result", "false");
			sh.put("error", error);
			return sh;
		}

		if (args.size() > 5) {
			if ( !(args.get(5) instanceof TemplateBooleanModel )) {
				error = "6th Must be Boolean Type";
				sh.put("result", "false");
				sh.put("error", error);
				return sh;
			}

			TemplateBooleanModel tbm = (TemplateBooleanModel)args.get(5);
			withoutPadding = tbm.getAsBoolean();
		}

		try { 
			// An empty fifth argument selects the JVM default charset for the token, key and
			// signed bytes.
			charsetName = charsetName.equals("") ? Charset.defaultCharset().toString() : charsetName;
			token = Base64Tool.encodeBase64UrlString(header.getBytes(charsetName), true) + "." + Base64Tool.encodeBase64UrlString(payload.getBytes(charsetName), withoutPadding);

			byte[] keyBytes = secretkey.getBytes(charsetName);
			Mac sha256Hmac = Mac.getInstance(alg);
			SecretKeySpec sKey = new SecretKeySpec(keyBytes, alg);
			sha256Hmac.init(sKey);

			// The HMAC covers exactly the two encoded segments joined by a dot, before the
			// signature is appended to them.
			byte[] singedBytes = sha256Hmac.doFinal(token.getBytes(charsetName));

			String signature = Base64Tool.encodeBase64UrlString(singedBytes, withoutPadding);

			token = token + "." + signature;
			sh.put("result", "true");
			sh.put("token", token);
			return sh;
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
			sh.put("result", "false");
			sh.put("error", "UnsupportedEncodingException");
			return sh;
		} catch(NoSuchAlgorithmException e) {
			e.printStackTrace();
			sh.put("result", "false");
			sh.put("error", "No Such Algorithm");
			return sh;
		} catch(InvalidKeyException e) {
			e.printStackTrace();
			sh.put("result", "false");
			sh.put("error", "Invalid Key");
			return sh;
		} catch(Throwable e) {
			e.printStackTrace();
			sh.put("result", "false");
			sh.put("error", e.toString());
			return sh;
		}
	}
}
