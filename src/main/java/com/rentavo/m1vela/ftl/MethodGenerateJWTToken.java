/*
 * Builds a signed JWT string from a JSON header and payload text, an HMAC algorithm name, a secret
 * key and a charset. Each part is URL-safe Base64 encoded, and the HMAC over "header.payload" is
 * appended as the third part. An optional sixth boolean controls padding of the payload and
 * signature encodings. Every argument is type-checked before any encoding happens.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1.util.Base64Tool;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class MethodGenerateJWTToken implements TemplateMethodModelEx
{
	@SuppressWarnings("rawtypes")
	public Object exec(List args) throws TemplateModelException
	{
		String header = "";
		String payload = "";
		String alg = "";
		String secretkey = "";
		String charsetName = "";
		String token = "";
		// Defaults to unpadded output when the sixth argument is absent.
		Boolean withoutPadding = true;
		if (args.size() < 5) { throw new TemplateModelException("1st JSONString header,"
					+ " 2nd JSONString paylod,"
					+ " 3rd String algorithm,"
					+ " 4th String secretkey,"
					+ " 5th String charsetName, 6th Boolean withoutPadding"); }
		else if (!(args.get(0) instanceof SimpleScalar)) { throw new TemplateModelException("1st Must be String data"); }
		// Line breaks are stripped so a pretty-printed JSON header is encoded as a single line.
		header = args.get(0).toString().replaceAll("\r\n", "").replaceAll("\n", "");
		
		if (!(args.get(1) instanceof SimpleScalar)) { throw new TemplateModelException("2nd Must be String data"); }
		payload = args.get(1).toString().replaceAll("\r\n", "").replaceAll("\n", "");
		
		if (!(args.get(2) instanceof SimpleScalar)) { throw new TemplateModelException("3rd Must be String data"); }
		alg = args.get(2).toString();
		//현재는 HMacMD5, HMACSHA1, HMACSHA256만 사용가능
		if (!(alg.equalsIgnoreCase("HMACMD5") || alg.equalsIgnoreCase("HMACSHA1") || alg.equalsIgnoreCase("HMACSHA256")))
			throw new TemplateModelException("3rd not suppoted algorithm");
		
		
		if (!(args.get(3) instanceof SimpleScalar)) { throw new TemplateModelException("4th Must be String data"); }
		secretkey = args.get(3).toString();
		
		if (!(args.get(4) instanceof SimpleScalar)) { throw new TemplateModelException("5th Must be String data"); }
		charsetName = args.get(4).toString();
		
		
		if (args.size() > 5)
		{
			if (!(args.get(5) instanceof TemplateBooleanModel)) throw new TemplateModelException("6th Must be Boolean Type");
			TemplateBooleanModel tbm = (TemplateBooleanModel)args.get(5); 
			withoutPadding = tbm.getAsBoolean(); 
			
			
		}
		
		try
		{
			// An empty charset name falls back to the platform default.
			charsetName = charsetName.equals("") ? Charset.defaultCharset().toString() : charsetName;
			// The header is always encoded without padding; only the payload follows
			// withoutPadding.
			token = Base64Tool.encodeBase64UrlString(header.getBytes(charsetName), true) + "." + Base64Tool.encodeBase64UrlString(payload.getBytes(charsetName), withoutPadding);
			
			// The secret string's bytes in the chosen charset become the raw HMAC key.
			byte[] hash = secretkey.getBytes(charsetName);
			
			Mac sha256Hmac = Mac.getInstance(alg);
			SecretKeySpec sKey = new SecretKeySpec(hash, alg);
			sha256Hmac.init(sKey);
			
			// The signature covers exactly the "header.payload" text built so far.
			byte[] singedBytes = sha256Hmac.doFinal(token.getBytes(charsetName));
			
			String signature = Base64Tool.encodeBase64UrlString(singedBytes, withoutPadding);
			
			token += "." + signature;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} 
		
		// Removes any line breaks from the final string before returning it.
		return new SimpleScalar(token.replaceAll("\r\n", "").replaceAll("\n", ""));
	}
}
