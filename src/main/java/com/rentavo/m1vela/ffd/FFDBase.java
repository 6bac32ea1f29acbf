/*
 * Describes one field of a fixed-width record layout and converts it between raw bytes and a
 * name-to-value map. define parses the textual type, size, alias and options. instantiate decodes
 * the field's bytes at an offset into the map, and flatten encodes a map value back into a byte
 * buffer. Both return the offset of the next field, so a caller can walk a record field by field.
 * A size that is neither a number nor "+" is treated as a reference, which resolve looks up
 * through the parent's get.
 */
package com.rentavo.m1vela.ffd;

import java.util.Map;

public class FFDBase {
	public static final short TYPE_CHAR=0x01;
	public static final short TYPE_NUM =0x02;
	public static final short TYPE_REF =0x04;
	public static final short TYPE_DIGIT =0x08;
	public static final short TYPE_MCHAR=0x10;
	
	/**
	 * Marks a field that takes every byte left up to the limit, written as "+" in the size
	 * definition.
	 */
	public static final short SIZE_REMAINS =-1;	
	
	int sizeof=1;
	String name="";
	String typeDef="";  //char, mchar, num, digit
	short type=TYPE_CHAR;
	String sizeDef="";
	int countConst=1;
	FFDBase countRuntime=null;

	String alias="";
	String options="";
	
	String charset=null;
	
	public String getCharset() {return charset;}
	
	
	/**
	 * An empty size becomes "1"; a size starting with a digit is parsed; "+" becomes SIZE_REMAINS;
	 * any other text keeps sizeof at 1 and is later resolved as a reference. Unknown type names
	 * fall through to TYPE_REF.
	 */
	public int define(String name,String type,String sizeDef,String alias,String options){
		this.name=name.trim();
		typeDef=type.trim();
		this.sizeDef=sizeDef.trim();

		this.sizeDef=(this.sizeDef.equals("")) ? "1":this.sizeDef;
		
		this.options=options;
		if(Character.isDigit(this.sizeDef.charAt(0))) {
			sizeof=Integer.parseInt(this.sizeDef);
		}
		else if(this.sizeDef.equals("+")) {
			sizeof=SIZE_REMAINS;
		}
		
		// If the alias contains ':' or the options start with ':', the alias is really option
		// text, so it is merged into the options and cleared.
		if(alias.indexOf(":") >= 0 || options.startsWith(":")) {
			options=(alias+" "+options);
			alias="";
		}
		
		// Spaces around colons are removed before splitting, so "CHARSET : UTF-8" becomes the
		// token "CHARSET:UTF-8" and charset is "UTF-8". The key matches in any case, but the value
		// keeps its case; if the key appears more than once, the last one wins.
		options=options.replaceAll("\\s*:\\s*", ":");
		String toks[]=options.split("\\s+");
		for(String opt:toks) {
			final String key="CHARSET:";
			opt=opt.trim();
			if(opt.toUpperCase().startsWith(key)) {
				charset=opt.substring(key.length());
			}
		}
		
		this.alias=alias.trim();
		this.options=options;
		if(typeDef.equals("char")) this.type=TYPE_CHAR;
		else if(typeDef.equals("num")) this.type=TYPE_NUM;
		else if(typeDef.equals("digit")) this.type=TYPE_DIGIT;
		else if(typeDef.equals("mchar")) this.type=TYPE_MCHAR;
		else this.type=TYPE_REF;
		
		return 0;
	}
	
	/**
	 * Walks nested maps along a dotted path, for example "a.b.c" returns
	 * m.get("a").get("b").get("c"). It returns null when a step is missing or an intermediate
	 * value is not a Map.
	 */
	static public Object selectNode(Map m, String path) {
		String[] toks=path.split("\\.");
		Map ctx=m;
		for(int i=0;i < toks.length;i++) {
			String tok=toks[i];
			Object o=ctx.get(tok);
			if(o == null)
				return null;
			if(toks.length -i == 1) {
				return o;				
			}
			if((o instanceof Map) == false) {
				return null;
			}
			ctx=(Map)o;
		}
		return null;
	}
	
	public int sizeof() {return sizeof;}
	public int count() {return countConst;}
	/**
	 * In this base class, get always returns null, so a reference size resolves to null unless a
	 * subclass overrides get.
	 */
	public int resolve(FFDBase root,FFDBase parent) {
		if(!Character.isDigit(sizeDef.charAt(0))) {
			countRuntime=parent.get(sizeDef);
		}  
		return 0;
	}
	@Override public boolean equals(Object arg0) {
		return this.name.equals(arg0);
	}
	
	@Override public int hashCode() {return name.hashCode();}
	@Override public String toString() {
		
		return this.name+" "+typeDef+"("+((countRuntime != null) ? "REF:"+sizeDef :
			 ((this.sizeof == SIZE_REMAINS) ? "+" : this.sizeof)
			)+") "+alias+" "+options;
	}

	public FFDBase get(String name) {return null;}

	/**
	 * Values are trimmed after decoding. An empty num field stores nothing, and one that fails to
	 * parse is only logged. A digit field keeps only its digits, so "12-34" is stored as "1234".
	 */
	public int instantiate(byte[] dat,int start,int limit, Map<String,Object> map) {
		int valLen=(sizeof() == SIZE_REMAINS) ? (limit-start) : sizeof(); valLen=(valLen <0) ? 0 :valLen;
		try {
			String v=(charset == null) ? new String(dat,start,valLen).trim() : new String(dat,start,valLen,charset).trim();
			if(type == TYPE_NUM && v.equals("") == false) {
				try {
					Long lv=Long.valueOf(v);
					map.put(this.name, lv);
				}catch(Exception ex) {
					System.out.println("FORMAT MISMATCH "+this.name+":"+typeDef+"=["+v+"] at start="+start+",limit="+limit+" ,field size="+valLen+", input="+dat.length);
					ex.printStackTrace();
				}
			}else {
				if(type == TYPE_DIGIT) v=v.replaceAll("\\D", ""); //DIGIT는 숫자만 추출
				map.put(this.name, v);
			}
		} catch(Exception ex) {
			System.out.println("INSTANTIATE EXCEPTION "+this.name+":"+typeDef+"=[] at start="+start+",limit="+limit+" ,field size="+valLen+" input="+dat.length);
			ex.printStackTrace();
		}
		return start+sizeof();
	}
	

	/**
	 * A null map or a missing value leaves the buffer untouched but still advances the offset by
	 * the field width. Num values are zero-padded, so 42 with size 5 becomes "00042". Char values
	 * are space-padded on the right and cut to the size. A "+" field copies its bytes unpadded.
	 */
	public int flatten(Map<String,Object>map, byte[]dat, int start,int limit) {
		int valLen=(sizeof() == SIZE_REMAINS) ? (limit-start) : sizeof(); valLen=(valLen <0) ? 0 :valLen;	
		int szout=valLen;
		if(map == null) return start+szout;
		Object o=map.get(name); 
		if(o == null) return start+szout;
		try{
			if(type == TYPE_NUM && o.toString().equals("")==false) {
				try {
					Long lv=Long.parseLong(o.toString());
					String vs=String.format("%0"+sizeof()+"d", lv);
				
					byte[] vbs=(charset == null) ? vs.getBytes() : vs.getBytes(charset);
					// Clips the copy at the end of the buffer so that arraycopy stays inside it.
					int valsz=(start+vbs.length > dat.length) ? dat.length-start : vbs.length;
					
					System.arraycopy(vbs, 0, dat, start, valsz);
					
					szout=sizeof();
				}catch(Exception ex) {
					System.out.println(this.name+" error! ");
					ex.printStackTrace();
				}
			}else if (sizeof() >= 0) {
				String ov=(o == null) ? "" : o.toString(); if(ov == null) ov="";
				String vs=String.format("%-"+sizeof()+"s", ov);
				byte[] vbs=(charset == null) ? vs.getBytes() : vs.getBytes(charset);
				int valsz=(start+vbs.length > dat.length) ? dat.length-start : vbs.length;
				
				valsz=(valsz > sizeof()) ? sizeof() : valsz;
				System.arraycopy(vbs, 0, dat, start, valsz);
				
				szout=sizeof();
			}else {
				String ov=(o == null) ? "" : o.toString(); if(ov == null) ov="";
				String vs=String.format("%s",ov);
				byte[] vbs=(charset == null) ? vs.getBytes() : vs.getBytes(charset);
				int valsz=(start+vbs.length > dat.length) ? dat.length-start : vbs.length;

				System.arraycopy(vbs, 0, dat, start, valsz);
				szout=sizeof();
			}			
		}catch(Exception ex) {
			System.out.println("FLATTEN EXCEPTION "+this.name+":"+typeDef+"=[] at start="+start+",length="+limit
					+" ,vlen="+valLen+" v="+o);
			ex.printStackTrace();
		}
		return start+szout;
	}

	/**
	 * countConst is only ever 1 here, so this is true only once a reference count has been
	 * resolved.
	 */
	public boolean isArray() {
		return (countRuntime != null || countConst != 1);
	}	
}
