/*
 * Holds a name-to-object map that is filled at construction with FreeMarker method models, system
 * variables and shared maps, so templates can reach them all through one hash. Each constructor
 * settles a template root and then calls config(String), which registers every entry with put.
 * Optional implementations are loaded by class name through putDynamic and skipped when they are
 * absent. The class also caches one FreeMarker Configuration for loading templates, tracks idle
 * time through touch and expired, and owns the stack, process and session maps plus the
 * RuntimeObjects that clearStack resets. When the debugger property is on, a DebuggerBreakpoint is
 * created and get reports each lookup to it.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1vela.ffd.FFDefinition;
import com.rentavo.m1vela.ftl.editable.MethodEditable;
import com.rentavo.m1vela.ftl.obj.TObjSQL;
import com.rentavo.m1vela.ftl.optional.MethodOptional;

import freemarker.core.Environment;
import freemarker.core.Macro;
import freemarker.core.ParseException;
import freemarker.ext.beans.BeansWrapper;
import freemarker.template.Configuration;
import freemarker.template.MalformedTemplateNameException;
import freemarker.template.SimpleScalar;
import freemarker.template.Template;
import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;
import freemarker.template.TemplateNotFoundException;
import freemarker.template.TemplateNumberModel;
import freemarker.template.TemplateScalarModel;
import freemarker.template.TemplateSequenceModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.json.simple.JSONValue;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;

public class RuntimeContext extends LinkedHashMap<String, Object> implements Serializable {
	
	/**
	 * Static, so it is shared by every instance. Once a lookup of the MRegistry static model
	 * fails, this is set to false and later contexts skip the attempt.
	 */
	private static boolean mregistyLoad = true;

	/**
	 * Callback for objects whose state must be reset at the end of a run. They are added with
	 * registerObject and cleared by clearStack.
	 */
	public interface RuntimeObject {
		public void clear();
	}
	
	/**
	 * Per-run scratch map that templates reach as "stack". clearStack empties it.
	 */
	Map<Object, Object> mapStack = new LinkedHashMap<Object,Object>();

	/**
	 * Objects added by registerObject, kept in registration order. clearStack clears each one and
	 * then drops the whole list.
	 */
	ArrayList<RuntimeObject> stackObjs = new ArrayList<RuntimeObject>();

	/**
	 * Wrapped with Collections.synchronizedMap, so each single call on the "process" map is
	 * synchronized across threads. Multi-step sequences still need their own locking.
	 */
	Map<Object, Object> mapProcess = Collections.synchronizedMap(new LinkedHashMap<Object,Object>());

	/**
	 * Map exposed as "session". writeObject writes it explicitly after the default fields, and
	 * readObject restores it in the same order.
	 */
	Map<Object, Object> mapSession = new LinkedHashMap<Object,Object>();

	RuntimeMethods m1basics = null ;

	/**
	 * Created lazily by getTemplate, configTemplateDir or getTemplateConfig, then reused. Tag and
	 * interpolation syntax therefore stay as the most recent call set them.
	 */
	private Configuration cfgTemplates = null;

	/**
	 * Starts as "." and is replaced by config(String) and by configTemplateDir.
	 */
	String templateRoot = ".";

	FFDefinition defs = new FFDefinition();

	/**
	 * Read once per instance at construction. It is true when the m1.ftl.debugger property has any
	 * value other than "off"; an unset property counts as "off".
	 */
	boolean debugging = !System.getProperty("m1.ftl.debugger", "off").equals("off");

	/**
	 * Defaults to the root logger. The logging wrappers below do nothing when it is null.
	 */
	Logger log = Logger.getRootLogger();

	/**
	 * Set only by the boolean constructors and returned by isDebug(). Whether a debugger is
	 * created depends on the debugging field, not on this one.
	 */
	private boolean isDebug = false;

	private boolean enableExtMethods = true;

	/**
	 * Millisecond timestamp taken at construction and refreshed by touch(). expired() measures
	 * idle time from it.
	 */
	private long lastTouched = System.currentTimeMillis();
	
	/**
	 * Stays null unless debugging is on. While it is null, breakPoint and breakEnvironment return
	 * null and get() does no debugger work.
	 */
	DebuggerBreakpoint bp = null;
	
	/**
	 * Passes the name to the debugger. An IOException is only printed, and the same debugger is
	 * returned so the caller can keep working with it.
	 */
	public DebuggerBreakpoint breakPoint(String bpname) {
		if (bp == null) return null;
		try {
			bp.breakPoint(bpname);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bp;
	}
	
	/**
	 * Same as breakPoint, but passes a FreeMarker Environment so the debugger can inspect it. An
	 * IOException is printed and not rethrown.
	 */
	public DebuggerBreakpoint breakEnvironment(Environment env) {
		if (bp == null) return null;
		try {
			bp.breakEnvironment(env);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bp;
	}
	
	/**
	 * Registered as "bp", "breakpoint" and "breakPoint". For example, bp("step1") breaks on
	 * "#step1", and a call with no arguments breaks on "#". It returns an empty scalar so the call
	 * adds nothing to the output.
	 */
	private TemplateMethodModelEx breakpoint = new TemplateMethodModelEx() {
		@Override
		public Object exec(List args) throws TemplateModelException {
			String bpName = args.size() > 0 ? args.get(0).toString() : "" ;
			breakPoint("#"+bpName);
			return new SimpleScalar("");
		}
	};
	

	/**
	 * The logger is assigned before config() runs because putDynamic reports load failures through
	 * debug and error during registration.
	 */
	public RuntimeContext(Logger log) {
		this.log = log;
		config(); 
	}

	public RuntimeContext() {
		config(); 
	}

	public RuntimeContext(boolean isDebug) {
		this.isDebug = isDebug;
		config();
	}

	/**
	 * Uses the given root as is. It skips the M1_HOME lookup and the m1.runtimecontext.ext
	 * property, so the extension methods stay enabled.
	 */
	public RuntimeContext(boolean isDebug, String templateRoot) {
		this.isDebug = isDebug;
		config(templateRoot);
	}

	/**
	 * Falls back to the current thread's Environment and returns -1 when there is none; otherwise
	 * it returns 0. Output goes to eps, or to the template's own output when eps is null.
	 */
	public static int dumpVariables(Environment env, Writer eps) throws TemplateModelException, IOException {

		if (env == null) env = Environment.getCurrentEnvironment();

		if (env == null) {
			Logger.getRootLogger().info("dumpVariables: 현재 스레드에  Template Environtment가 없습니다.");
			return -1;
		}

		String fname = env.getMainTemplate().getName();
		if ( eps == null ) eps = env.getOut();

		// Dumping is off by default: unless -Dm1.runtime.dump is set to something other than
		// "false", only a notice is written.
		if (System.getProperty("m1.runtime.dump", "false").equals("false")) {
			eps.append("jvm 옵션 -Dm1.runtime.dump=false 상태로 변수 dump 기능이 꺼져있습니다.\n\n");
			eps.flush();
			return 0;
		}

		eps.append("------------------M1 VARIABLE STACK DUMP : "+fname+" ------------------\n");

		if (env != null) {
			Set vars = env.getKnownVariableNames();

			Iterator<String> itr = vars.iterator();
			while(itr.hasNext()) {
				String n = itr.next();
				Object v = env.getVariable(n);
				// Skips the XWB_KBASE and m1 entries, most likely because they are large shared
				// objects rather than template variables.
				if ( n.equals("XWB_KBASE") || n.equals("m1") ) continue;
				if ( v != null ) {

					// 매크로는 출력하지 않는다.
					if ( v instanceof Macro ) continue;

					// 항목이 100개를 넘는 해쉬는 크기만 표시한다
					if ( v instanceof TemplateHashModelEx && ((TemplateHashModelEx)v).size() > 100 ) {
						eps.append("VAR["+n+"]\t=#size > 100 \t"+("("+v.getClass().getName()+")\n"));
						continue;
					}

					eps.append("VAR["+n+"]\t="+v.toString()+"\t"+("("+v.getClass().getName()+")\n"));
				} else {
					eps.append("VAR["+n+"]\t=null\n");
				}
			}

			eps.append("------------------M1 VARIABLE STACK DUMP END ------------------\n\n");
			eps.flush();
			env = null;

		}

		return 0;
	}

	/**
	 * Synchronized like the other template methods because each call changes settings on the
	 * shared cfgTemplates before loading. It uses the platform default charset.
	 */
	synchronized public Template getTemplate(String path) throws TemplateNotFoundException, MalformedTemplateNameException, ParseException, IOException {
		return getTemplate(path, false, Charset.defaultCharset().name());
	}

	synchronized public Template getTemplate(String path, boolean square) throws TemplateNotFoundException, MalformedTemplateNameException, ParseException, IOException {
		return getTemplate(path, square, Charset.defaultCharset().name());
	}

	/**
	 * When square is true, this selects [#...] tags and [=...] interpolation; otherwise <#...>
	 * tags and ${...} are used. The encoding is tied to the default locale. Settings are reapplied
	 * on every call because the Configuration is shared.
	 */
	synchronized public Template getTemplate(String path, boolean square, String encoding) throws TemplateNotFoundException, MalformedTemplateNameException, ParseException, IOException {
		if ( cfgTemplates == null ) {
			cfgTemplates = new Configuration();
			cfgTemplates.setDirectoryForTemplateLoading(new File(templateRoot));
		}

		cfgTemplates.setTagSyntax(square ? Configuration.SQUARE_BRACKET_TAG_SYNTAX : Configuration.ANGLE_BRACKET_TAG_SYNTAX);
		cfgTemplates.setInterpolationSyntax(square ? Configuration.SQUARE_BRACKET_INTERPOLATION_SYNTAX : Configuration.DOLLAR_INTERPOLATION_SYNTAX);

		cfgTemplates.setEncoding(Locale.getDefault(), encoding);

		return cfgTemplates.getTemplate(path);
	}

	synchronized public void configTemplateDir(String path) throws TemplateNotFoundException, MalformedTemplateNameException, ParseException, IOException {
		configTemplateDir(path, false);
	}

	/**
	 * Points the shared Configuration at a new directory and records it in templateRoot. The
	 * "template_root" map entry set during config(String) is not updated.
	 */
	synchronized public void configTemplateDir(String path, boolean square) throws TemplateNotFoundException, MalformedTemplateNameException, ParseException, IOException {

		if ( cfgTemplates == null ) {

			cfgTemplates = new Configuration();

		}
		cfgTemplates.setDirectoryForTemplateLoading(new File(path));

		cfgTemplates.setTagSyntax(square ? Configuration.SQUARE_BRACKET_TAG_SYNTAX : Configuration.ANGLE_BRACKET_TAG_SYNTAX);
		cfgTemplates.setInterpolationSyntax(square ? Configuration.SQUARE_BRACKET_INTERPOLATION_SYNTAX : Configuration.DOLLAR_INTERPOLATION_SYNTAX);

		templateRoot = path;
	}

	/**
	 * Returns the shared Configuration, creating it on templateRoot if needed. It does not touch
	 * the syntax settings left by earlier calls.
	 */
	synchronized public Configuration getTemplateConfig() throws TemplateNotFoundException, MalformedTemplateNameException, ParseException, IOException {

		if ( cfgTemplates == null ) {

			cfgTemplates = new Configuration();
			cfgTemplates.setDirectoryForTemplateLoading(new File(templateRoot));

		}

		return cfgTemplates;
	}


	/**
	 * Strictly greater than: with lastTouched=1000 and maxIdle=5000, the context is not expired at
	 * 6000 but is expired at 6001.
	 */
	public boolean expired(long maxIdle) {
		if ( System.currentTimeMillis() - lastTouched > maxIdle )
			return true;

		return false;
	}


	public void touch() {

		lastTouched = System.currentTimeMillis();

	}

	public long touched() {
		return lastTouched;
	}


	public boolean isDebug() {
		return isDebug;
	}

	/**
	 * Prefers the M1_HOME environment variable and falls back to the system property when that is
	 * missing or empty. For example, M1_HOME=/opt/m1 gives /opt/m1/config/vela, while no M1_HOME
	 * at all gives ".". The result is made absolute.
	 */
	private void config() {

		String m1home = System.getenv("M1_HOME");

		if (m1home == null || m1home.equals("") )
			m1home = System.getProperty("M1_HOME");

		String v = m1home;

		v = v == null ? "." :  v + "/config/vela";
		
		// Extension methods stay on unless the property is set to something other than "true".
		enableExtMethods = System.getProperty("m1.runtimecontext.ext", "true").equals("true");

		config(new File(v).getAbsolutePath());

	}

	/**
	 * Builds sysenv in an order where later puts win: environment variables first, then the
	 * M1_HOME property, then every system property whose name starts with M1_. It then registers
	 * all template entries; a repeated key would keep only its last value.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void config(String templateRoot) {

		Properties sysenv = new Properties();

		Iterator<Map.Entry<String, String>> itr = System.getenv().entrySet().iterator();
		while(itr.hasNext()) {
			Map.Entry<String, String> s = itr.next();
			sysenv.put(s.getKey(), s.getValue());
		}

		// A non-empty M1_HOME system property replaces an M1_HOME environment variable in sysenv.
		if (System.getProperty("M1_HOME") != null && !System.getProperty("M1_HOME").equals("")) {
			sysenv.put("M1_HOME", System.getProperty("M1_HOME"));
		}

		Enumeration<?> names = System.getProperties().propertyNames();
		while ( names.hasMoreElements() )
		{
			Object o = names.nextElement();

			if ( !(o instanceof String) ) continue;

			String key = (String)o;

			if ( key.equals("") ) continue;

			String v = System.getProperty(key);

			if (v != null ) {
				if ( key.startsWith("M1_")) {
					sysenv.put(key, v);
				}
			}
		}

		// 디버깅 모드일때,
		// m1.ftl.debugger=xweb 이면 원격 디버거, 그 외에는 콘솔 디버거를 브레이크 포인트 객체로 적용한다
		if ( debugging ) {
			if (System.getProperty("m1.ftl.debugger","off").equals("xweb")) {
				System.out.println("############### M1 XWeb DEBUGGER ON #############");
				bp = new DebuggerBreakpointXWeb();
			}
			else {
				System.out.println("############### M1 Console DEBUGGER ON #############");
				bp = new DebuggerBreakpointConsole();
			}
		}

		// 템플릿에서 사용할 함수들을 put()으로 등록한다.
		
		put("dumpVars", new MethodDumpVariables());

		// breakpoint, breakPoint, bp
		put("bp", breakpoint);
		put("breakpoint", breakpoint);
		put("breakPoint", breakpoint);

		// 시스템 변수
		put("sysenv", sysenv);
		// Stores the live System properties object, so templates see later property changes.
		put("sysprops", System.getProperties());

		// 기본 메소드
		put("aesencode", new MethodAESEncode());
		put("aesdecode", new MethodAESDecode());
		put("sendhttpjson", new MethodHttpSendResJson());
		put("capturereg", new MethodCaptureRegExp());

		put("filelist", new MethodFileList());
		put("listfiles", new MethodFileList());
		put("renamefiles", new MethodRenameFile());
		put("isDup", new MethodIsDup());
		put("isASDup", new MethodAsDup());

		put("shareget", new MethodShareGet());
		put("shareput", new MethodSharePut());
		put("shareremove", new MethodShareRemove());

		put("new", new MethodNew(this));

		// 바이트와 관련된 함수들
		put("subbytes", new MethodSubBytes());
		put("leftString", new MethodLeftString());
		put("byteLenString", new MethodByteLenString(this));
		put("getBytes", new MethodGetBytes(this));
		put("getString", new MethodGetString(this));
		put("getStringEx", new MethodGetString(this,true));
		put("hexString", new MethodHexString(this));
		put("hexStringToBytes", new MethodHexStringToBytes(this));

		// LinkedHashMap에 삽입및 삭제
		put("put", new MethodPut(this));
		put("remove", new MethodRemove(this));
		put("arrayAdd", new MethodArrayAdd(this));

		// 키 순서
		put("orderedKeys", new MethodOrderedKeys());

		// 유틸리티
		put("sleep", new MethodSleep());
		// A Date fixed at construction, unlike the "now" method.
		put("today", new Date());
		put("now", new MethodNow());
		put("ymdhms", new MethodYmdhms());
		put("ymdhms2millis", new MethodYmdhms2Millis());
		put("systime", new MethodSystime());
		put("print", new MethodPrint(this));
		put("format", new MethodFormat(this));
		put("replaceAll", new MethodReplaceAll());
		put("log", new MethodLog(this,"DEBUG"));

		// 해쉬 및 리스트용 유틸리티
		put("arraycopy", new MethodArrayCopy());
		put("hashJoin", new MethodHashJoin());
		put("hashMerge", new MethodHashMerge());
		put("hashNullCheck", new MethodHashNullCheck());

		// FTL 지시자 스택
		put("FTLInstructionStack", new MethodInstructionStack());

		// JDBC SQL 변환
		put("toJdbcSql", new TObjSQL.MthdToJdbcSql());

		// 타입
		put("typeOf", new MethodTypeOf());
		put("uuid", new MethodUUID(this));

		// 파일 로드
		put("loadFile", new MethodLoadFile(this));
		put("loadText", new MethodLoadText(this));
		put("saveText", new MethodSaveText(this));

		// 바이트 로드
		put("loadBytes", new MethodLoadBytes(this));
		put("saveBytes", new MethodSaveBytes(this));
		put("loadXML", new MethodLoadXML(this));

		// 파일 메소드
		put("deleteFile", new MethodDeleteFile(this));

		// 쉘 명령 실행
		put("runShell", new MethodRunShell(this));

		put("oneOf", new MethodOneOf(this));
		put("decode", new MethodDecode(this));
		put("configTemplateDir", new MethodConfigTemplateDir(this));
		put("loadTemplate", new MethodLoadTemplate(this));

		// 동적 트랜스폼 변환
		put("transform", new MethodTransform(this));
		// 동적 트랜스폼 변환(확장)
		put("transformEx", new MethodTransformEx(this));
		// 동적 FTL 코드 실행
		put("runFTLString", new MethodRunFTLString(this));

		// 시퀀스 생성
		put("nextSequence", new MethodNextSequence(this));

		// com.rentavo.m1.util.ProcessSequence 가 존재할경우 프로세스 시퀀스 생성
		try {
			// Checks for the class by name first, so "nextProcessSequence" is registered only when
			// that class is on the classpath.
			Class.forName("com.rentavo.m1.util.ProcessSequence");
			put("nextProcessSequence", new MethodNextProcessSequence(this));
		} catch (ClassNotFoundException e1) {
			// 클래스가 없으면 등록하지 않는다
		}

		// DB 캐쉬
		putDynamic("dbcache","com.rentavo.m1vela.ftl.MethodDbCache");
		// DB 캐쉬(확장)
		putDynamic("dbcacheEx","com.rentavo.m1vela.ftl.MethodDbCacheEx");
		// 즉시 DB 캐쉬 업데이트
		putDynamic("storeDBCacheEx","com.rentavo.m1vela.ftl.MethodStoreDBCacheEx");

		// SMS 보내기
		putDynamic("sms","com.rentavo.m1vela.ftl.MthdAlert");
		// Alert 보내기
		putDynamic("alert","com.rentavo.m1vela.ftl.MthdAlert");

		// QREMAINS
		putDynamic("qRemains", "com.rentavo.m1vela.ftl.MthdQRemains");
		putDynamic("qIsReaderAliveFor", "com.rentavo.m1vela.ftl.MthdQIsReaderAliveFor");
		putDynamic("qIsWriterAliveFor", "com.rentavo.m1vela.ftl.MthdQIsWriterAliveFor");
		putDynamic("qWrittenCount", "com.rentavo.m1vela.ftl.MthdQWrittenCount");
		putDynamic("qReadCount", "com.rentavo.m1vela.ftl.MthdQReadCount");
		putDynamic("qPCountFor", "com.rentavo.m1vela.ftl.MthdQPCountFor");
		// QWRITE
		putDynamic("qwrite", "com.rentavo.m1vela.ftl.MthdQWrite");
		// 큐 터치
		putDynamic("qTouch", "com.rentavo.m1vela.ftl.MthdQTouch");
		// QREAD
		putDynamic("qRead", "com.rentavo.m1vela.ftl.MthdQRead");
		// SMSQM 보내기
		putDynamic("smsqm","com.rentavo.m1vela.ftl.MthdSmsqm");
		// API Request 검증
		putDynamic("validateRequest","com.rentavo.m1vela.ftl.MthdValidateRequest");

		// 확장 메소드
		if (enableExtMethods) {
			putDynamic("transform2tiff","com.rentavo.m1vela.ftl.MethodTransform2tiff");
			putDynamic("tmpl2tiff","com.rentavo.m1vela.ftl.MethodTmpl2tiff");
			putDynamic("sendMail", "com.rentavo.m1vela.ftl.MethodSendMail");
			putDynamic("cipher", "com.rentavo.m1vela.ftl.MethodCipher");
			// 2D 바코드 생성
			putDynamic("gen2DBarcode","com.rentavo.m1vela.ftl.MethodGen2DBarcode");
		} 

		// 전문패킷화 명령
		put("loadffdef", new MthdLoadFFDef(this));
		put("clearffdef", new MthdClearFFDef(this));

		put("sizeof", new MethodSizeOf(this));

		// 전문 정의
		put("defs", defs.messagedefs);

		// 전문 펼치기
		put("flatten", new MethodFlatten(this));
		put("flattenNext", new MethodFlatten(this, true));

		// 전문 파싱
		put("parse", new MethodParse(this));
		// 정수를 문자열로 변환
		put("intToString", new MthdIntegerToString(this));
		// 전문 스트림 생성
		put("addBytes", new MethodAddByte(this));
		put("addString", new MethodAddString(this));
		put("toBytes", new MthdByteSeqToString(this));
		put("parseNext", new MethodParse(this, true));

		// JSON 파싱
		put("parseJsonValue", new MethodParseJsonValue());

		// 변수 파싱
		put("parseVars", new MethodParseVars());
		put("parseVarsEx", new MethodParseVarsEx());

		put("parseBy", new MethodParseBy());
		put("parseByEx", new MethodParseByEx());

		// var2message 변환 메소드
		put("var2message", new MethodVar2Message(this));

		// var2message 변환 메소드
		put("var2messageex", new MethodVar2MessageEx());

		// sysvar2message 변환 메소드
		put("sysvar2message", new MethodSysVar2Message(this));

		// 마스킹 메소드
		put("mask", new MethodMask());
		put("masking", new MethodMasking());

		put("maskId", new MethodMaskId());
		put("maskCardNo", new MethodMaskCardNo());
		put("maskAccount", new MethodMaskAccount());
		put("maskPassport", new MethodMaskPassport());
		put("maskDriving", new MethodMaskDriving());
		put("maskPhone", new MethodMaskPhone());
		put("maskEmail", new MethodMaskEmail());

		put("encrypt", new MethodEncrypt(this));

		// Map형식을 Json형식으로 변환
		put("toJsonBytes", new MthdJsonBytes(this));
		put("toJsonString", new MthdJsonString(this));

		// parseJsonValueX 메소드
		put("parseJsonValueX", new MethodParseJsonValueX());

		// Map형식을 Json형식으로 변환
		put("toJsonStringX", new MthdJsonStringX(this));

		// JWT 토큰 생성
		put("getJWTToken", new MethodGenerateJWTToken());

		// JWT 토큰 인코드
		put("encodeJWTToken", new MethodEncodeJWTToken());

		// JWT 토큰 디코드
		put("decodeJWTToken", new MethodDecodeJWTToken());


		// encode / decodeBase64
		put("encodeBase64", new MethodEncodeBase64());
		put("decodeBase64", new MethodDecodeBase64());

		put("base64FromBytes", new MethodEncodeBase64());
		put("bytesFromBase64", new MethodDecodeBase64());

		// URL Encode, Decode 메소드
		put("encodeURI", new MethodEncodeURI());
		put("encodeURIComponent", new MethodEncodeURIComponent());
		put("decodeURI", new MethodDecodeURI());


		// 세션맵
		put("session", new MethodContextPut(mapSession));

		// 스택맵
		put("stack", new MethodContextPut(mapStack));

		// 동기화된 프로세스 공용 맵
		put("process", new MethodContextSyncPut(mapProcess));

		// Editable 편집맵
		put("editable", new MethodEditable(this));

		put("opt", new MethodOptional());

		// 템플릿 루트위치 설정
		put("template_root",templateRoot);
		this.templateRoot = templateRoot;


		// Static 호출
		put("statics", BeansWrapper.getDefaultInstance().getStaticModels());

		// MRegistry
		if (mregistyLoad) {
			try {
				BeansWrapper wrapper = BeansWrapper.getDefaultInstance();
				TemplateHashModel staticModels = wrapper.getStaticModels();
				TemplateHashModel rso = (TemplateHashModel) staticModels.get("com.rentavo.m1.rcs.ai.MRegistry");
				put("MRegistry",rso);
			}
			catch (Exception ex) {
				mregistyLoad = false;
			}
			catch (Error er) {
				mregistyLoad = false;
			}
		}

		put("getAddress", new MethodGetAddress(this));

	}

	/**
	 * The class must have a constructor taking a RuntimeContext, and the result is cast to
	 * TemplateMethodModelEx. Failures are logged and leave the name unregistered. The finally
	 * block returns whenever cls or mthd is still null, which also runs after the
	 * ClassNotFoundException return and discards any unchecked exception thrown before
	 * registration, such as a failed cast.
	 */
	private void putDynamic(String method, String clsImpl) {

		Class cls = null;
		TemplateMethodModelEx mthd = null ;

		try {

			cls = Class.forName(clsImpl);
			Constructor<RuntimeContext> crt = cls.getDeclaredConstructor(RuntimeContext.class);
			mthd = (TemplateMethodModelEx)(Object) crt.newInstance(this);
			put(method, mthd);

		} catch (ClassNotFoundException e) {
			// 클래스가 없을 수도 있다
			return;
		} catch (InstantiationException e) {
			error("load method " + method, e);
		} catch (IllegalAccessException e) {
			error("load method " + method, e);
		} catch (IllegalArgumentException e) {
			error("load method " + method, e);
		} catch (InvocationTargetException e) {
			error("load method " + method, e);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

		finally {
			// 실패한 경우 다른 예외도 전파하지 않는다
			if (cls == null) {
				debug("클래스 로딩 실패 " + clsImpl);
				return;
			}
			else if (mthd == null) {
				debug("메소드 생성 실패 " + clsImpl);
				return;
			}
		}
	}

	/**
	 * Returns the list size after the add, which is the object's 1-based position.
	 */
	public int registerObject(RuntimeObject obj) {
		stackObjs.add(obj);
		return stackObjs.size();
	}

	public Map<Object, Object> getMapStack() {
		return mapStack;
	}

	public Map<Object, Object> getMapProcess() {
		return mapProcess;
	}

	public Map<Object,Object> getMapSession() {
		return mapSession;
	}

	/**
	 * Holds this object's monitor, the same one the synchronized template methods use. The order
	 * is: empty mapStack, clear each registered object in order, drop them, then call bp.finish().
	 * An exception stops the remaining steps and is only printed; for example, if the second
	 * object throws, later objects are neither cleared nor removed.
	 */
	public void clearStack() {
		synchronized (this) {
			try {
				mapStack.clear();
				Iterator<RuntimeObject> itr = stackObjs.iterator();
				while (itr.hasNext()) {
					RuntimeObject obj = itr.next();
					obj.clear();
				}
				stackObjs.clear();
				if ( bp != null ) bp.finish();
			}
			catch ( Exception e)  {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes a FreeMarker model as JSON-like text, recursing into hashes and sequences. Numbers
	 * are tested before scalars, so a model that is both prints unquoted. For example, the hash
	 * {a:1, b:"x/y"} becomes {"a":1,\n"b":"x/y"}\n. Any other object prints as its quoted
	 * toString(), and null prints as null.
	 */
	public void printFtlObject(Writer writer, Object o) {
		try {
			if ( o instanceof TemplateNumberModel) {
				String msg = o.toString();
				writer.append(msg);
			}
			else if ( o instanceof TemplateScalarModel ) {
				try {
					String msg = ((TemplateScalarModel)o).getAsString();
					// JSONValue.escape turns "/" into "\/"; the replaceAll turns it back into a
					// plain "/" for values. Keys are left escaped.
					writer.append("\""+JSONValue.escape(msg).replaceAll("\\\\/","/")+"\"");
				} catch (TemplateModelException e) {
					if (log != null)
						log.error("print error", e);
					else 
						e.printStackTrace();
				}
			}
			else if (o instanceof TemplateHashModelEx ) {
				TemplateHashModelEx hash = (TemplateHashModelEx)o;
				TemplateCollectionModel col = hash.keys();
				TemplateModelIterator titr = col.iterator();
				writer.append("{");
				int e = 0;
				while (titr.hasNext()) {
					String key = titr.next().toString();
					Object v = hash.get(key);
					writer.append("\""+JSONValue.escape(key)+"\":");
					printFtlObject(writer,v);
					// Counts entries so the ",\n" separator goes between entries and not after the
					// last one.
					if (e < hash.size() -1) writer.append(",\n");
					e++;
				}
				writer.append("}\n");
			}
			else if ( o instanceof TemplateSequenceModel ) {
				TemplateSequenceModel seq = (TemplateSequenceModel)o;
				writer.append("[");
				for (int i=0; i < seq.size(); i++) {
					printFtlObject(writer, seq.get(i));
					if ( i < seq.size() -1) writer.append(",");
				}
				writer.append("]");
			}
			else if ( o instanceof TemplateBooleanModel ) {
				TemplateBooleanModel b = (TemplateBooleanModel)o;
				writer.append(b.getAsBoolean() ? "true" : "false");
			}
			else {
				writer.append(o == null ? "null" : "\""+JSONValue.escape(o.toString())+"\"");
			}
		}
		catch (TemplateModelException e) {
			if (log != null)
				log.error("print error", e);
			else 
				e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static final long serialVersionUID = 187382971L;

	/**
	 * Writes the default fields, then mapSession again. readObject must read them back in the same
	 * order. An IOException is printed and rethrown.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		try {
			out.defaultWriteObject();
			out.writeObject(mapSession);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			throw e;
		}

	}
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		try {
			in.defaultReadObject();
			mapSession = (Map<Object,Object>)in.readObject();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		catch(ClassNotFoundException e)
		{
			e.printStackTrace();
			throw e;
		}
	}
	/**
	 * Runs when the stream carries no data for this class. Fields keep their initializer values.
	 */
	private void readObjectNoData() throws ObjectStreamException
	{
	}

	/**
	 * These logging wrappers do nothing when log is null, for example when the Logger constructor
	 * was given null.
	 */
	public void debug(Object message, Throwable t) {
		if (log!=null) log.debug(message, t);
	}

	public void debug(Object message) {
		if (log!=null)  log.debug(message);
	}

	public void error(Object message,Throwable t) {
		if (log!=null)  log.error(message, t);
	}
	public void error(Object message) {
		if (log!=null)  log.error(message);
	}

	public void fatal(Object message,Throwable t) {
		if (log!=null)  log.fatal(message, t);
	}
	public void fatal(Object message) {
		if (log!=null)  log.fatal(message);
	}

	public void info(Object message) {
		if (log!=null)  log.info(message);
	}

	public void log(Priority priority,Object message,Throwable t) {
		if (log!=null)  log.log(priority,message, t);
	}
	public void log(Priority priority,Object message) {
		if (log!=null)  log.log(priority,message);
	}

	public void warn(Object message,Throwable t) {
		if (log!=null)  log.warn(message, t);
	}
	public void warn(Object message) {
		if (log!=null)  log.warn(message);
	}


	/**
	 * Accepts a plain Map or a FreeMarker hash. A missing key, null value, failed hash lookup or
	 * other container returns defaultValue. Otherwise the value goes through Boolean.parseBoolean,
	 * so any text other than "true" in any case gives false.
	 */
	public static boolean getIn(Object map, Object key, boolean defaultValue) {
		if (map instanceof Map ) {
			Object v = ((Map)map).get(key);
			if (v == null ) return defaultValue;
			return Boolean.parseBoolean(v.toString());
		}
		else if (map instanceof TemplateHashModel) {
			Object v = null;
			try {
				v = ((TemplateHashModel)map).get(key.toString());
			} catch (TemplateModelException e) {
				e.printStackTrace();
			}
			if (v == null ) return defaultValue;
			return Boolean.parseBoolean(v.toString());
		}
		return defaultValue;
	}

	/**
	 * Non-numeric text makes Double.parseDouble throw NumberFormatException, which is not caught
	 * here.
	 */
	public static double getIn(Object map, Object key, double defaultValue) {
		if (map instanceof Map ) {
			Object v = ((Map)map).get(key);
			if (v == null ) return defaultValue;
			return Double.parseDouble(v.toString());
		}
		else if (map instanceof TemplateHashModel) {
			Object v = null;
			try {
				v = ((TemplateHashModel)map).get(key.toString());
			} catch (TemplateModelException e) {
				e.printStackTrace();
			}
			if (v == null ) return defaultValue;
			return Double.parseDouble(v.toString());
		}
		return defaultValue;
	}

	/**
	 * "42" gives 42, but "4.2" or "" throws NumberFormatException. A missing key gives
	 * defaultValue.
	 */
	public static int getIn(Object map, Object key, int defaultValue) {
		if (map instanceof Map ) {
			Object v = ((Map)map).get(key);
			if (v == null ) return defaultValue;
			return Integer.parseInt(v.toString());
		}
		else if (map instanceof TemplateHashModel) {
			Object v = null;
			try {
				v = ((TemplateHashModel)map).get(key.toString());
			} catch (TemplateModelException e) {
				e.printStackTrace();
			}
			if (v == null ) return defaultValue;
			return Integer.parseInt(v.toString());
		}
		return defaultValue;
	}
	/**
	 * Same rules as the int version, but parses with Long.parseLong.
	 */
	public static long getIn(Object map, Object key, long defaultValue) {
		if (map instanceof Map ) {
			Object v = ((Map)map).get(key);
			if (v == null ) return defaultValue;
			return Long.parseLong(v.toString());
		}
		else if (map instanceof TemplateHashModel) {
			Object v = null;
			try {
				v = ((TemplateHashModel)map).get(key.toString());
			} catch (TemplateModelException e) {
				e.printStackTrace();
			}
			if (v == null ) return defaultValue;
			return Long.parseLong(v.toString());
		}
		return defaultValue;
	}

	/**
	 * Returns the value's toString() without conversion, or defaultValue when the key is missing
	 * or null.
	 */
	public static String getIn(Object map, Object key, String defaultValue) {
		if (map instanceof Map ) {
			Object v = ((Map)map).get(key);
			if (v == null ) return defaultValue;
			return v.toString();
		}
		else if (map instanceof TemplateHashModel) {
			Object v = null;
			try {
				v = ((TemplateHashModel)map).get(key.toString());
			} catch (TemplateModelException e) {
				e.printStackTrace();
			}
			if (v == null ) return defaultValue;
			return v.toString();
		}
		return defaultValue;
	}

	/**
	 * Returns the input untouched, and untrimmed, when it has no "$". Otherwise it trims it and
	 * repeatedly replaces the first ${name}. The name is looked up in hash, then in system
	 * properties, then in the environment, and becomes "" when not found. For example, " ${ HOME
	 * }/x " with hash {HOME:"/a"} gives "/a/x".
	 */
	public static String replaceVars(String value, Map hash) {

		if ( value.indexOf("$") < 0 ) return value;

		value = value.trim();

		Pattern patVar = Pattern.compile("\\$\\{[^\\}\\$]+\\}");
		while (true) {

			Matcher m = patVar.matcher(value);

			if (!m.find() ) {
				break;
			}

			String sKey = value.substring(m.start(), m.end());
			String varName = sKey.substring(2, sKey.length()-1).trim();
			Object oValue = null;
			if ( hash != null) {
				oValue = hash.get(varName);
			}
			if ( oValue == null) {
				oValue = System.getProperty(varName);
				if ( oValue == null) {
					oValue = System.getenv(varName);
				}
			}
			String sValue = oValue == null ? "" : oValue.toString();
			// replace swaps every copy of this placeholder at once. The loop then rescans from the
			// start, so placeholders inside substituted values are expanded too.
			value = value.replace(sKey, sValue);

		}

		return value;

	}

	/**
	 * Reads the file into a buffer sized by available(), decodes it with the platform default
	 * charset, then substitutes ${...} variables. Any exception is printed and null is returned.
	 */
	public static String loadText(String file, Map hash) {

		try {
			FileInputStream fis = new FileInputStream(new File(file));
			byte[] d = new byte[fis.available()];
			fis.read(d);
			fis.close();
			return replaceVars(new String(d), hash);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@SuppressWarnings("rawtypes")
	public static Object parseJsonValue(String str, boolean ordered) throws org.json.simple.parser.ParseException {

		// The ordered branch builds LinkedHashMap objects and LinkedList arrays so key order
		// matches the source text. It throws ParseException on malformed input.
		if (ordered) {
			
			return new JSONParser().parse(str, new ContainerFactory() {

				@Override
				public Map createObjectContainer() {
					return new LinkedHashMap<Object,Object>();
				}

				@Override
				public List creatArrayContainer() {
					return new LinkedList<Object>();
				}

			});

		} else {
			return JSONValue.parse(str);
		}


	}

	/**
	 * Builds a context and round-trips it through Java serialization in memory. Any exception is
	 * printed.
	 */
	public static void main(String[] args) {
		RuntimeContext m1 = new RuntimeContext();

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(m1);

			ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
			ObjectInputStream ois = new ObjectInputStream(bis);

			RuntimeContext context = (RuntimeContext)ois.readObject();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each lookup, while a debugger exists and is not already stopped, reports "m1."+key (for
	 * example "m1.now"). Looking up the breakpoint method itself is skipped, since its call breaks
	 * on its own.
	 */
	@Override
	public Object get(Object key) {
		Object o = super.get(key);
		if (bp != null && !bp.breaked()) {
			if (o != breakpoint) {
				try {
					bp.breakPoint("m1."+key.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return o;
		
	}

	/**
	 * Returns fixed text, so printing the context does not list every registered entry the way
	 * LinkedHashMap's toString would.
	 */
	@Override
	public String toString() {
		return "{\"RuntimeContext\":\"\"}";
	}

}
