/*
 * Returns the local host's IP address or MAC address as a string, selected by the first argument
 * "ip" or "mac". Both values come from InetAddress.getLocalHost().
 */
package com.rentavo.m1vela.ftl;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.List;

/**
 * 현재 컴퓨터의 아이피와 맥주소를 구하는 메소드
 */
class MethodGetAddress implements TemplateMethodModelEx
{
	RuntimeContext ctx = null;
	MethodGetAddress(RuntimeContext ctx)
	{
		this.ctx =ctx;
	}
	
	@Override
	public Object exec(@SuppressWarnings("rawtypes") List args) throws TemplateModelException
	{
		if (args.size() < 1) throw new TemplateModelException("MethodGetAddress method needs 1+ parameters. example: 'ip', 'mac'");
		if (!(args.get(0) instanceof SimpleScalar)) throw new TemplateModelException("hashMerge needs a SimpleScalar parameters not a " +  args.get(0).getClass().getName());
		
		String result = "";
		try {
			// The local host is resolved before the type is checked, so a resolution failure is
			// reported even for an invalid type.
			InetAddress inetAddress = InetAddress.getLocalHost();
			String type = args.get(0).toString();
			if("ip".equals(type)) {
				result = inetAddress.getHostAddress();
			} else if("mac".equals(type)) {
				StringBuilder sb = new StringBuilder();
			    // Looks up the interface bound to the local host's address; a null interface or
			    // hardware address ends in an exception that is wrapped below.
			    NetworkInterface ni = NetworkInterface.getByInetAddress(inetAddress);
			    byte[] hardwareAddress = ni.getHardwareAddress();
			    for (int i = 0; i < hardwareAddress.length; i++) {
			    	// Each byte is printed as two uppercase hex digits and joined with hyphens,
			    	// giving for example "00-1A-2B-3C-4D-5E".
			    	sb.append(String.format("%02X", hardwareAddress[i]));
			        if (i < hardwareAddress.length - 1){
			        	sb.append("-");
			        }
			    }
			    result = sb.toString();
			} else {
				throw new TemplateModelException("parameter type is 'ip' or 'mac'. current input parameter=[" + args.get(0).toString() + "]");
			}
		} catch(TemplateModelException e) {
			throw e;
		} catch(Exception e) {
			throw new TemplateModelException(e);
		}
		
		return new SimpleScalar(result);
	}
}
