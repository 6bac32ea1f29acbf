/*
 * Verifies an HMAC-signed JWT passed from a template and, when it matches, returns the token's
 * parsed payload. The header and payload segments are Base64-decoded to text, and the header's alg
 * selects the HmacSHA variant. The signature is then recomputed over the re-encoded header and
 * payload and compared with the token's third segment. Results come back in a SimpleHash: result
 * holds the string "true" or "false", with error on failure and payload on success.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1.util.Base64Tool;

import freemarker.template.SimpleHash;
import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

class MethodDecodeJWTToken implements TemplateMethodModelEx {
	@Override
	public Object exec(List args) throws TemplateModelException {
		String[] tokenList = null;
		String tokenSignature = "";
		String secretKey = "";
		String charsetName = "";
		String token = "";
		String error = "";
		SimpleHash sh = new SimpleHash();

		// Stays true unless the optional fourth argument overrides it. It governs how the payload
		// and signature are encoded below, while the header is always encoded with true.
		Boolean withoutPadding = true;

		if (args.size() < 3) {
			error = "1st String JWTToken, 2nd String secretkey, 3rd String charsetName, 4th Boolean withoutPadding (Option)";
			sh.put("result", "false");
			sh.put("error", error);
			return sh;
		}

		if (args.size() > 3) {
			if ( !(args.get(3) instanceof TemplateBooleanModel )) {
				error = "4th Must be Boolean Type";
				sh.put("result", "false");
				sh.put("error", error);
				return sh;
			}

			TemplateBooleanModel tbm = (TemplateBooleanModel)args.get(3);
			withoutPadding = tbm.getAsBoolean();
		}

		// Splitting is on literal dots. Any segments past the third are ignored, so only header,
		// payload and signature take part.
		tokenList = args.get(0).toString().split("\\.");
		if (tokenList.length < 3) {
			error = "JWTToken must be header.payload.signature";
			sh.put("result", "false");
			sh.put("error", error);
			return sh;
		}

		tokenSignature = tokenList[2];
		secretKey = args.get(1).toString();
		charsetName = args.get(2).toString();

		// The decoded bytes become text here and are re-encoded later. The signature is therefore
		// checked against this round-tripped text rather than the raw segments.
		byte[] targetHeader = Base64Tool.decodeBase64(tokenList[0]);
		byte[] targetPayload = Base64Tool.decodeBase64(tokenList[1]);

		String header = new ByteSequence(targetHeader, 0, targetHeader.length).getAsString();
		String payload = new ByteSequence(targetPayload, 0, targetPayload.length).getAsString();

		try {
			JSONObject jo = (JSONObject)(new JSONParser().parse(header));

			String alg = jo.get("alg").toString();
			// Because of the ^ anchor, find() requires letters followed by digits at the start.
			// "HS256" gives the groups "HS" and "256", "none" fails here, and "RS256" passes but
			// is rejected by the next check.
			Pattern pattern = Pattern.compile("^([a-zA-Z]+)([\\d]+)");
			Matcher match = pattern.matcher(alg);
			if (!match.find()) {
				error = "Alg must be algorithm + bytes";
				sh.put("result", "false");
				sh.put("error", error);
				SimpleHash resultHash = sh;
				return sh;
			}

			if (!match.group(1).equals("HS")) {
				error = "Algorithm must be used HS";
				sh.put("result", "false");
				sh.put("error", error);
				SimpleHash resultHash = sh;
				return sh;
			}

			// For example, "HS512" becomes "HmacSHA512", the name used for both the Mac and the
			// key.
			alg = "HmacSHA" + match.group(2);

			// An empty third argument falls back to the JVM default charset, which is then used
			// for the token, key and signature bytes alike.
			charsetName = charsetName.equals("") ? Charset.defaultCharset().toString() : charsetName;
			token = Base64Tool.encodeBase64UrlString(header.getBytes(charsetName), true) + "." + Base64Tool.encodeBase64UrlString(payload.getBytes(charsetName), withoutPadding);

			byte[] keyBytes = secretKey.getBytes(charsetName);
			Mac sha256Hmac = Mac.getInstance(alg);
			SecretKeySpec sKey = new SecretKeySpec(keyBytes, alg);
			sha256Hmac.init(sKey);

			byte[] singedBytes = sha256Hmac.doFinal(token.getBytes(charsetName));

			String signature = Base64Tool.encodeBase64UrlString(singedBytes, withoutPadding);

			// Compares the recomputed signature text with the token's own third segment as byte
			// arrays. If the padding setting differs from the one the token was built with, the
			// strings differ and verification fails.
			if ( !MessageDigest.isEqual(tokenSignature.getBytes(charsetName), signature.getBytes(charsetName))) {
				error = "Not matched signature";
				sh.put("result", "false");
				sh.put("error", error);
				SimpleHash resultHash = sh;
				return sh;
				
			}

			JSONObject payloadJson = (JSONObject)(new JSONParser().parse(payload));

			sh.put("payload", payloadJson);
			sh.put("result", "true");
			return sh;
		} catch(ParseException e) {
			e.printStackTrace();
			sh.put("result", "false");
			sh.put("error", "payload parsing error");
			return sh;
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
			sh.put("result", "false");
			sh.put("error", "unsupported encoding");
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
