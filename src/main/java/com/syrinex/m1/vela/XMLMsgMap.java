/*
 * Exposes one MsgMap to FreeMarker templates as a hash with the methods loadDefinition, map and
 * parse and the value fieldNames. Each instance holds its own MsgMap, so definitions loaded
 * through loadDefinition stay in effect for later map and parse calls on that instance.
 */
package com.syrinex.m1.vela;

import com.syrinex.m1.msggen.MappingResult;
import com.syrinex.m1.msggen.MsgMap;
import com.rentavo.m1vela.ftl.ByteSequence;
import com.rentavo.m1vela.ftl.MapForHashModel;

import freemarker.ext.beans.BooleanModel;
import freemarker.template.SimpleHash;
import freemarker.template.SimpleSequence;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XMLMsgMap implements TemplateHashModel{
	MsgMap xmap ;
	{
		xmap = new MsgMap();
	}
	TemplateMethodModelEx loadDefinition = new TemplateMethodModelEx(){

		@Override
		public Object exec(List args) throws TemplateModelException {
			
			if(args.size() < 1 ){
				throw new TemplateModelException("loadDefinition method needs   1 paramerter(xmlpath) ");
			}
			
			// The path is the first argument's string form, and the result is a FreeMarker
			// boolean.
			boolean b = xmap.loadDefinition(args.get(0).toString());
		
			return (b)?BooleanModel.TRUE:BooleanModel.FALSE;
		}
		
	}
	,map = new TemplateMethodModelEx(){

		@Override
		public Object exec(List args) throws TemplateModelException { 
			MappingResult mr = new MappingResult();
			
			boolean bMapped = false;
			if(args.size() >= 1 && args.get(0) instanceof ByteSequence  ){
				// The optional second argument is an offset added to the sequence's own start.
				// E.g. a sequence starting at 10 with offset 4 maps from index 14 of the base
				// bytes.
				int start =  (args.size()>1)?Integer.parseInt(args.get(1).toString()):0;
				 
				ByteSequence bs = (ByteSequence)args.get(0);
				
				byte[] bytes = bs.getBaseBytes();
				
				bMapped = xmap.map(bytes,bs.start()+start, mr);
				 
			}else if(args.size() >= 1 && args.get(0) instanceof TemplateHashModelEx  ){

				TemplateHashModelEx hash = (TemplateHashModelEx)args.get(0);
				MapForHashModel mhash = new MapForHashModel(hash);
				bMapped = xmap.map(mhash, mr);
			}else{
				// Any other argument type, or no argument, yields errCode 10 with mapped false.
				mr.errCode = 10;
			}
			
			SimpleHash sh = new SimpleHash();
			sh.put("callback", mr.callback  );
			sh.put("errCode", mr.errCode+"");
			sh.put("mapCount", mr.mapCount);
			sh.put("msg", mr.msg);
			sh.put("rcvphone", mr.rcvphone);
			sh.put("Svc_s", mr.Svc_s);
			// mapped | notMapped
			sh.put("mapped", bMapped );
			if(mr.format !=null && mr.format.eDefine !=null){
				Element e = mr.format.eDefine;
				NamedNodeMap nnmap = e.getAttributes();
				for(int i = 0;i < nnmap.getLength();i++){
					Node n = nnmap.item(i);
					// Attributes of the matched format's definition element are added only under
					// names not yet set, so the fixed result keys above take precedence.
					if(sh.get(n.getNodeName())==null){
						sh.put(n.getNodeName(), n.getNodeValue());
					}
				}
			}
			return sh;
		}
		
	}
	,
	parse = new TemplateMethodModelEx(){

		@Override
		public Object exec(List args) throws TemplateModelException {
			// Parses the first argument's string form and returns the resulting map.
			Map m = xmap.parse(args.get(0).toString());
			return m ;
		}
		
	}
	;

	@Override
	public TemplateModel get(String arg0) throws TemplateModelException {
		if(arg0.equals("loadDefinition")) return loadDefinition;
		if(arg0.equals("map")) return map;
		if(arg0.equals("parse")) return parse;
		// Builds a new sequence of field names on each lookup; any other name gives null.
		if(arg0.equals("fieldNames")) return new SimpleSequence(xmap.fieldNames());
		return null;
	}

	@Override
	public boolean isEmpty() throws TemplateModelException {
		return false;
	}
 
}
