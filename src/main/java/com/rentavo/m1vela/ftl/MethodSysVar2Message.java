/*
 * Expands placeholders such as ${name} in a template string for a FreeMarker method call, using a
 * variable hash and an options hash supplied by the template. exec checks the three arguments and
 * builds a fresh TranslateContext. Its sysvar2message scans the text with VarMatcher and parses
 * each placeholder body with ExtractVarElement. It then looks the value up in the variables or a
 * property cache, expands that value recursively, and applies a type conversion, optional masking
 * and a chain of functions found by reflection on MsgFunction. Quoted literals inside a
 * placeholder are swapped for numbered keys before parsing and restored afterwards; transMap holds
 * those literals and the results already produced, so each distinct placeholder is computed once
 * per call.
 */
package com.rentavo.m1vela.ftl;

import com.rentavo.m1.ipc.CachedPropertiesEx;
import com.syrinex.m1.msggen.MsgValue;

import freemarker.template.SimpleScalar;
import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;
import freemarker.template.TemplateSequenceModel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONValue;

/**
 * Keeps the RuntimeContext so that masking rules can look up template methods by name; each exec
 * call gets its own TranslateContext, so caches and buffers are not shared between calls.
 */
class MethodSysVar2Message implements TemplateMethodModelEx {
	RuntimeContext ctx = null;
	
	MethodSysVar2Message( RuntimeContext ctx ) {
		this.ctx = ctx;
	}
	
	/*------------------------------------------------------------------------*\
	 * Core Method
	\*------------------------------------------------------------------------*/
	@SuppressWarnings("rawtypes")
	public Object exec( List args ) throws TemplateModelException {
		// At least three arguments are required; any extra ones are ignored.
		if ( args.size() < 3 )
			throw new TemplateModelException( "sysvar2message method needs  3 paramerters(template string,var Hash, options Hash) ");
		
		Object template = args.get(0);
		TemplateHashModelEx varHash = (TemplateHashModelEx)args.get(1);
		TemplateHashModelEx optHash = (TemplateHashModelEx)args.get(2);
		
		if ( ! (template instanceof TemplateScalarModel) ) {
			throw new TemplateModelException( "1st parameter type must be String" );
		}
		
		if ( ! (varHash instanceof TemplateHashModelEx) ) {
			throw new TemplateModelException( "2nd parameter type must be Hash" );
		}

		if ( ! (optHash instanceof TemplateHashModelEx) ) {
			throw new TemplateModelException( "3st parameter type must be Hash" );
		}

		// A new context per call means transMap and the literal numbering start from an empty map
		// every time.
		TranslateContext trctx = new TranslateContext( ctx, varHash, optHash );

		return trctx.sysvar2message( "/", template.toString() );
	} // end of MethodSysVar2Message.exec
	/*------------------------------------------------------------------------*\
	 * Translate Process
	\*------------------------------------------------------------------------*/
	static class TranslateContext {
		RuntimeContext ctx;
		/**
		 * Defaults used only until the constructor reads openingTag and closingTag from the
		 * options; either tag may be several characters long.
		 */
		String tagStart = "${";
		String tagEnd = "}";
		TemplateHashModelEx var_hash;
		TemplateHashModelEx var_options;
		/**
		 * Decides whether fetchCacheValue tries user variables or the cache first.
		 */
		boolean userVarsPriorityHigh = true;
		/**
		 * Tried in list order; the first template whose lookup returns a value wins, and entries
		 * with no '.' after a nonempty cache name are skipped.
		 */
		ArrayList<String> dbCacheVars = new ArrayList<String>(); // value is [cache name].[cache key], "$$" is replaced by the variable name
		/**
		 * Same format, used by prop_masking to find a masking rule for the variable.
		 */
		ArrayList<String> dbCacheMasking = new ArrayList<String>(); // value is [cache name].[cache key], "$$" is replaced by the variable name
		CachedPropertiesEx cpropsEx = CachedPropertiesEx.getInstance();

		final MsgFunction functions = new MsgFunction();
		/**
		 * Shared by three kinds of keys: a full placeholder text such as ${a} maps to its final
		 * output, a bare variable name maps to its recursively expanded raw value, and
		 * __literal__N__ keys map to quoted text taken out of placeholders.
		 */
		final HashMap<String,String> transMap = new HashMap<String,String>();
		/**
		 * Scratch buffers reused by pretranslateLiteralValue and restoreLiteralValue; each call
		 * clears its buffer and copies out a String before returning.
		 */
		final StringBuilder pretranslateBuffer = new StringBuilder();
		final StringBuffer restoreLiteralBuffer = new StringBuffer();
		/**
		 * Matches the keys created by pretranslateLiteralValue, e.g. __literal__3__.
		 */
		final Pattern patternLiteral = Pattern.compile("(__literal__[\\d]+__)");
		/**
		 * Example: "sub(0,3)?uppercase" gives two finds, first name sub with parameters "0,3",
		 * then name uppercase with group 3 null.
		 */
		final Pattern patternFunc = Pattern.compile("([^\\(\\?]+)(\\(([^\\)\\?]*?)\\))?[\\?]?"); // capture[1]=funcName, capture[3]=paramList
		
		public TranslateContext( RuntimeContext ctx, TemplateHashModelEx varHash, TemplateHashModelEx optHash ) throws TemplateModelException {
			this.ctx = ctx;
			var_hash = varHash;
			var_options = optHash;
			// A missing option falls back to the default; a present one is used through its
			// toString.
			tagStart = nvl( optHash.get("openingTag"), "${" );
			tagEnd = nvl( optHash.get("closingTag"), "}" );

			// A sequence adds each element; any other non-null value is taken as a single entry.
			Object obj = optHash.get("dbCacheVars");
			if ( obj != null ) {
				if ( obj instanceof TemplateSequenceModel ) {
					TemplateSequenceModel arr = (TemplateSequenceModel)obj;
					for ( int ii=0; ii < arr.size(); ii++ ) {
						dbCacheVars.add( arr.get(ii).toString() );
					}
				} else {
					dbCacheVars.add( obj.toString() );
				}
			}
			obj = optHash.get("dbCacheMasking");
			if ( obj != null ) {
				if ( obj instanceof TemplateSequenceModel ) {
					TemplateSequenceModel arr = (TemplateSequenceModel)obj;
					for ( int ii=0; ii < arr.size(); ii++ ) {
						dbCacheMasking.add( arr.get(ii).toString() );
					}
				} else {
					dbCacheMasking.add( obj.toString() );
				}
			}
			// Only the exact string "high", which is also the default, keeps user variables first;
			// e.g. "HIGH" or "low" puts the cache first.
			userVarsPriorityHigh = nvl( optHash.get("userVarsPriority"), "high" ).equals("high");
		}
		
		private String nvl(Object val, String defaultVal ) {
			if ( val == null )
				return defaultVal;
			return val.toString();
		}

		/*------------------------------------------------------------------------*\ 
		 * Entry
		 * 
		 *  ${...} 는 중괄호 안의 변수이름의 실제값으로 치환한다. (치환된 값도 재귀적으로 치환)
		 *     선택적 변수 '~' : optionVars 에 지정된 경우에만 치환, 아니면 빈문자열
		 *     DB Cache 조회 '#'
		 *     Masking 플래그 '*'
		 *  
		 *  변수 선언식:
		 *     ${[head][타입:]이름[?함수(파라미터)?함수...]}
		\*------------------------------------------------------------------------*/
		public String sysvar2message( String parentKey, String template ) throws TemplateModelException {
			// Text with no opening tag is returned at once, still passing through literal restore.
			if (!template.contains(tagStart)) {
				return restoreLiteralValue( template );
			}

			// Stays null until the first replacement, so text whose tags never close is returned
			// as it is.
			StringBuffer retBuf = null;
			
			VarMatcher m = new VarMatcher(template,tagStart,tagEnd);
			
			// Each pass handles one placeholder; appendReplacement copies the text since the
			// previous placeholder, so every branch that moves on calls it before continuing.
			while (m.find()) {
            	String key = m.var();
            	String group = m.group();

            	// parentKey is the chain of placeholders being expanded, e.g. "/${a}/${b}/"; if
            	// a's value holds ${b} and b's holds ${a}, the inner call finds ${a} in the chain
            	// and throws instead of recursing without end. The test is a substring match on
            	// the whole chain.
            	if ( parentKey.contains( group ) ) {
					// control을 빠져나갈수 없는 잘못된 end tag설정 등의 경우로 무한루프가 발생 될수 있다. 
					throw new TemplateModelException( "\uc21c\ud658\uce58\ud658 \ubcc0\uc218\uac00 \uc874\uc7ac\ud569\ub2c8\ub2e4. key: "+ group );
				}

				// check transed
				if ( transMap.containsKey(group) ) {
					if ( retBuf == null ) {
						retBuf = new StringBuffer();
					}
					// Setting
					m.appendReplacement( retBuf, Matcher.quoteReplacement(transMap.get(group)) );	

					continue;
				}


				// --------------------------
				// 선언식 해석
				// --------------------------
				key = pretranslateLiteralValue(key);
				// Literals are replaced first so that commas, parentheses or '?' inside quotes
				// cannot break the declaration pattern or the parameter split in eval.
				ExtractVarElement mf = ExtractVarElement.extractor( key );

				// The whole body must match; e.g. an empty body or a name such as a-b fails here.
				if ( ! mf.extracted() ) {
					throw new TemplateModelException( "\ubcc0\uc218 \uc120\uc5b8\uc2dd\uc774 \uc62c\ubc14\ub974\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4. key: "+ group );
				}
				String head = mf.head();
				String type = mf.type();
				String varName = mf.name();
				String func = mf.functions();

				TemplateModel val = null;
				
				// ----------------------------------------
				//
				// 1. val : 변수의 value, 즉 ${변수이름} 에 치환 될 문자열
				// 2. head : 플래그 문자 (#, ~, *)
				// 3. varName : 변수 이름
				// 4. type : LONG, USD, KRW, ...
				// 5. func : 함수 목록, sub(2,3), masking, lowercase, replaceAll("1", "2"), ...
				//
				// ----------------------------------------

				// pre-defined value
				if ( varName.equals("DUAL") ) {
					// DUAL yields an empty value, so it is useful only with functions; e.g.
					// ${DUAL?ymdhms} prints the current time because ymdhms uses the clock for an
					// empty value.
					val = new SimpleScalar("");	
				}
				else {
					if ( head != null ) {
						// '~' marks an optional variable: it is output only when optionVars names
						// it, as a hash entry that is true or "true", or as an element of a
						// sequence; otherwise the placeholder becomes an empty string and no
						// lookup happens.
						if ( head.contains("~") ) {
							boolean useVar = false;

							Object optionVars = var_options.get("optionVars");
							if ( optionVars instanceof TemplateHashModelEx ) {
								Object varBool = ((TemplateHashModelEx)optionVars).get( varName );
								if ( ( varBool instanceof TemplateBooleanModel  && ((TemplateBooleanModel)varBool).getAsBoolean() )
									|| (varBool instanceof TemplateScalarModel && Boolean.parseBoolean(varBool.toString())) ) {
									useVar = true;
								}
							} 
							else if ( optionVars instanceof TemplateSequenceModel ) {
								TemplateSequenceModel arr = (TemplateSequenceModel)optionVars;

								for ( int ii=0; ii < arr.size(); ii++ ) {
									if ( arr.get(ii).toString().equals(varName) ) {
										useVar = true;
										break;
									}
								}
							}

							if ( ! useVar ) {
								if ( retBuf == null ) {
									retBuf = new StringBuffer();
								}
								// Setting
								m.appendReplacement( retBuf, "" );

								continue;
							}
						}

						// Fetch DBCache if head include #
						if ( head.contains("#") ) {
							// The cache is consulted only for '#'; if it finds nothing, the plain
							// variable lookup below still runs.
							val = fetchCacheValue( var_hash, dbCacheVars, varName );
						}
					}

					if ( val == null )
						val = var_hash.get( varName );
				}
				
				// A missing value is an error, not an empty string.
				if ( val == null ) {
					throw new TemplateModelException( "\ubbf8\uce58\ud658 \ubcc0\uc218\uac00 \uc874\uc7ac\ud569\ub2c8\ub2e4. key: "+ group );
				}

				// -------------------------
				// Convert variable to string
				//
				Object valStr = transMap.get(varName);

				// recursive translate if not transed
				if ( valStr == null ) {
					// The raw value is expanded once per variable name and kept under that name,
					// so ${KRW:x} and ${x?sub(0,2)} share one recursive expansion but keep
					// separate final results under their full placeholder text.
					valStr = sysvar2message( parentKey + group + "/", ((Object)val).toString() );
					transMap.put(varName,valStr.toString());
				}

				// convert data type
				valStr = typeValue( type, valStr );

				// Masking
				if ( head != null && head.contains("*") ) {
					// Masking runs after the type conversion and before the function list, so the
					// functions see the masked text.
					valStr = eval( varName, "masking", valStr );
				}

				// apply function list
				valStr = eval( varName, func, valStr );

				// Collect value
				transMap.put(group,valStr.toString());

				// Add to buffer
				if ( retBuf == null ) {
					retBuf = new StringBuffer();
				}
				// Setting
				m.appendReplacement( retBuf, Matcher.quoteReplacement(valStr.toString()) ); 
			}
			
			// Reached when no replacement happened, e.g. when the only opening tag never closes.
			if ( retBuf == null )
				return restoreLiteralValue(template);
			
			// Copies the text after the last placeholder.
			m.appendTail(retBuf);

			return restoreLiteralValue( retBuf.toString() );
	    } // end of sysvar2message

		/*=========================================================================\
		 *
		 *  Handle DBCacheValue
		 *
		 *  userVarsPriorityHigh 이면 입력된 변수값을 먼저 찾고, 없을 때만 DB Cache 를 조회한다.
		 *  아니면 DB Cache 를 먼저 조회하고, 없으면 입력된 변수값을 사용한다.
		 */
		private TemplateModel fetchCacheValue(TemplateHashModelEx userVarHash, ArrayList<String> dbCacheList, String varName) throws TemplateModelException {
			// Records that user variables were already tried, so the final fallback does not look
			// them up a second time.
			boolean valNotFoundInUserVars = false;

			TemplateModel val = null;
			// userVarHash may be null, e.g. when no maskingRules option is given.
			if ( userVarsPriorityHigh ) {
				val = userVarHash != null ? userVarHash.get( varName ) : null;

				if ( val == null )
					valNotFoundInUserVars = true;
			}

			if ( !userVarsPriorityHigh || valNotFoundInUserVars ) {
				for ( String cacheKeyTemplate: dbCacheList ) {
                    // Example: the template "codes.$$" with varName city becomes "codes.city",
                    // read as property city of cache codes; only the first '.' splits, so any
                    // later dots stay in the key.
                    String dbCacheKey = cacheKeyTemplate.replace("$$", varName);
					// groupKey.key
					int cacheNameIndex = dbCacheKey.indexOf('.');
					if (cacheNameIndex > 0) {
					    String dbCacheName = dbCacheKey.substring(0, cacheNameIndex);

						// found cache
						String cacheVal = cpropsEx.getProperty(dbCacheName, dbCacheKey.substring(cacheNameIndex + 1));
						// The first cache hit in list order is returned at once.
						if ( cacheVal != null ) {
							return new SimpleScalar(cacheVal);
						}
					}
				}

				// In cache-first mode the user variables are tried only after every cache template
				// missed; in user-first mode the flag stops a repeat of the lookup that already
				// failed.
				if ( val == null && ! valNotFoundInUserVars ) {
					// not found on dbCacheList then get user variables
                    val = userVarHash != null ? userVarHash.get( varName ) : null;
				}

			} // end of if-not-userVarsPriorityHigh

			// null means neither source had the variable.
			return val;
		}


		/*=========================================================================\
		 *
		 *  VarNode Extendable Function Implement
		 *
		\*=========================================================================*/


		private Object typeValue( String type, Object value ) throws TemplateModelException {
			Method mthd;
			try {
				// A null type selects type_default, so every value gets at least that cleanup;
				// e.g. type KRW selects type_KRW, and names are case-sensitive.
				mthd = MsgFunction.class.getMethod( "type_"+( type != null? type: "default" ), Object.class );
				value = mthd.invoke(functions, value);
				return value;
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				// An unknown type becomes a template error.
				throw new TemplateModelException( "\ubbf8\uc9c0\uc6d0 \ud0c0\uc785: "+ type );
			} catch (InvocationTargetException e) {
				// Exceptions thrown inside the chosen method arrive wrapped and are rethrown
				// unchecked.
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		
		/*-------------------------------------------------------------------------------*\
		 *
		 * 함수 목록 적용
		 *
		 * 포멧: 함수이름?함수이름(파라미터,...)?...
		 *  파라미터가 없으면 prop_ 메소드, 있으면 function_ 메소드를 호출한다.
		\*-------------------------------------------------------------------------------*/
		private Object eval( String varName, String func, Object value ) throws TemplateModelException {
			// With no '?' part the value passes through unchanged.
			if ( func == null )
				return value;

			Matcher m = patternFunc.matcher(func);

			// Functions run left to right, each receiving the previous result.
			while( m.find() ) {
				boolean isProp = false;
				String funcName = m.group(1);
				String paramsArg = m.group(3);
				// A name without parentheses selects a prop_ method taking (name, value);
				// parentheses, even empty ones, select a function_ method that also takes the
				// parameter list.
				if ( paramsArg == null ) {
					isProp = true;
				}

				if ( isProp ) {
					// nop is accepted and does nothing.
					if ( funcName.equals("nop") )
						continue;

					// use method
					try {
						Method mthd = MsgFunction.class.getMethod("prop_" + funcName, String.class, Object.class );

						value = mthd.invoke(functions, varName, value );
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
						throw new TemplateModelException( "\ubbf8\uc9c0\uc6d0 \ud568\uc218: "+ funcName );
					} catch (InvocationTargetException e) {
						throw new RuntimeException(e);
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				} else {
					// Commas inside quotes are safe here because quoted text is still a
					// __literal__ key at this point, so 'a,b' stays one parameter; empty
					// parentheses give a single empty parameter.
					String[] params = paramsArg.split(",");
					ArrayList<String> paramsList = new ArrayList<String>();
					for( String param: params ) {
						// Restores the quoted text with its quotes; the function_ methods strip
						// the quotes themselves.
						paramsList.add( restoreLiteralValue(param) );
					}

					// use method
					try {
						Method mthd = MsgFunction.class.getMethod("function_"+funcName, String.class, Object.class, List.class );

						value = mthd.invoke(functions, varName, value, paramsList );
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
						throw new TemplateModelException( "\ubbf8\uc9c0\uc6d0 \ud568\uc218: "+ funcName );
					} catch (InvocationTargetException e) {
						// A TemplateModelException thrown inside a function, e.g. a bad sub range,
						// surfaces wrapped in a RuntimeException.
						throw new RuntimeException(e);
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
			}
			
			return value;
		}

		/*-------------------------------------------------------------------------------*\
		 *  리터럴(Literal '' or "") 값은 치환의 대상이 아니므로 대치해놓는다.
		 *  restoreLiteralValue() 에서 다시 복원하면 된다.
		\*-------------------------------------------------------------------------------*/
		private String pretranslateLiteralValue(String text) {
			// Takes the fast path when there is no quote at all.
			if ( text.indexOf('"') < 0 && text.indexOf('\'') < 0 )
				return text;

			pretranslateBuffer.delete(0, pretranslateBuffer.length());

			char literalChar = 0;
			int literalIndex = -1;

			// search literal '' or "" string
			int len = text.length();
			for ( int cur=0; cur < len; cur++ ) {
				char curChar = text.charAt(cur);

				if ( curChar == '"' || curChar == '\'' ) {
					literalChar = curChar;
					literalIndex = cur;
					// Skips the opening quote; the inner loop stops on the matching unescaped
					// quote.
					cur++;

					boolean nextCharIsSeq = false;

					while( cur < len ) {
						curChar = text.charAt(cur);

						if ( curChar == '\\' ) {
							// A backslash makes the next character ordinary, so 'it\'s' ends only
							// at its last quote; the backslash stays in the stored literal.
							nextCharIsSeq = true;
						}
						else if ( curChar == literalChar && nextCharIsSeq == false ) {
							// setting the literal
							String literalKey = "__literal__"+ transMap.size() +"__";
							transMap.put( literalKey, text.substring(literalIndex, cur+1) );
							pretranslateBuffer.append( literalKey );
							
							break;
						}
						else {
							nextCharIsSeq = false;
						}

						// If no closing quote follows, this loop runs to the end of the text and
						// nothing from the opening quote onward is appended.
						cur++;
					}
				}
				else {
					pretranslateBuffer.append(curChar);
				}
			}
			
			return pretranslateBuffer.toString();
		}

		/*-------------------------------------------------------------------------------*\
         *  리터럴(__literal__0__) 값을 실제 문자값으로 치환한다.
        \*-------------------------------------------------------------------------------*/
		private String restoreLiteralValue(String value) {
		    // Every literal key contains "__", so text without it needs no scan.
		    if ( !value.contains("__") )
                return value;
            
            restoreLiteralBuffer.delete(0, restoreLiteralBuffer.length());
            
			Matcher m = patternLiteral.matcher(new String(value));

			while ( m.find() ) {
				String key = m.group();
				String lval = transMap.get(key);

				// Keys unknown to transMap are not replaced here, and appendTail copies them along
				// with the rest.
				if ( lval != null ) {
				    // setting
		            m.appendReplacement( restoreLiteralBuffer, Matcher.quoteReplacement(lval) );
				}
			}

			// setting
			m.appendTail( restoreLiteralBuffer );

			return restoreLiteralBuffer.toString();
		}

		/*-------------------------------------------------------------------------------*\
         *  함수 파라미터의 리터럴('' 또는 "") 따옴표를 제거한다.
        \*-------------------------------------------------------------------------------*/
		private String stripStringEscapeLiteral(String value) {
			// Only a leading quote triggers stripping; the last character is then dropped as the
			// closing quote, e.g. 'ab' gives ab.
			if ( ! value.startsWith("'") && ! value.startsWith("\"") )
				return value;

			return value.substring(1, value.length()-1);
		}

		/*=========================================================================\
		 *
		 * Functions called by reflection
		\*=========================================================================*/
		class MsgFunction {
			/*-------------------------------------------------------------------------------*\
			 * TYPE function
			 * 		default, MULTILINE, LONG, KRW, KRW1, USD
			\*-------------------------------------------------------------------------------*/
			public Object type_default( Object value ) throws TemplateModelException {
				// 0x00, 0x0A(\n), 0x0D(\r) 을 스페이스로 변환
				String v = value.toString().replace( (char)0x0, (char)0x20 );
				v = v.replace( (char)0xA, (char)0x20 );
				v = v.replace( (char)0xD, (char)0x20 );
				// rtrim
				v = MsgValue.rtrim(v);
				return v;
			}
			/**
			 * Keeps CR and LF, unlike type_default, so multi-line text survives; only NUL becomes
			 * a space.
			 */
			public Object type_MULTILINE( Object value ) throws TemplateModelException {
				// 0x00 을 스페이스로 변환 (줄바꿈은 유지)
				String v = value.toString().replace( (char)0x0, (char)0x20 );
				// rtrim
				return MsgValue.rtrim(v);
			}
			/**
			 * Input is in hundredths: e.g. "+1234567" loses the plus, divides to 12345.67 and
			 * formats as "12,345.67". Text that does not parse is logged and formatted as 0.00.
			 */
			public Object type_USD( Object value ) throws TemplateModelException {
				double v = 0;
				try {
					String vs = type_default(value).toString();
					if ( vs.startsWith("+") ) {
						v = Double.valueOf(vs.substring(1)) / 100;
					}
					else {
						v = Double.valueOf(vs) / 100;
					}
				} catch (NumberFormatException e) {
					System.out.println( "USD NumberFormatException: " + value.toString() );
				}
				DecimalFormat df = new DecimalFormat("#,##0.00");
				return df.format(v);
			}
			/**
			 * Parses a whole number with an optional leading '+' and prints it plainly; a parse
			 * failure is logged and yields "0".
			 */
			public Object type_LONG( Object value ) throws TemplateModelException {
				long v = 0;
				try {
					String vs = type_default(value).toString();
					if ( vs.startsWith("+") ) {
						v = Long.valueOf(vs.substring(1));
					}
					else {
						v = Long.valueOf(vs);
					}
				} catch (NumberFormatException e) {
					System.out.println( "LONG NumberFormatException: " + value.toString() );
				}
				return Long.toString(v);
			}
			/**
			 * Same parsing as type_LONG but with digit grouping, e.g. "1234567" gives "1,234,567".
			 */
			public Object type_KRW( Object value ) throws TemplateModelException {
				long v = 0;
				try {
					String vs = type_default(value).toString();
					if ( vs.startsWith("+") ) {
						v = Long.valueOf(vs.substring(1));
					}
					else {
						v = Long.valueOf(vs);
					}
				} catch (NumberFormatException e) {
					System.out.println( "KRW NumberFormatException: " + value.toString() );
				}
				DecimalFormat df = new DecimalFormat("#,###");
				return df.format(v);
			}
			/**
			 * Integer division by 10000 truncates: "1234567" gives "123".
			 */
			public Object type_KRW1( Object value ) throws TemplateModelException {
				long v = 0;
				try {
					String vs = type_default(value).toString();
					if ( vs.startsWith("+") ) {
						v = Long.valueOf(vs.substring(1)) / 10000;
					}
					else {
						v = Long.valueOf(vs) / 10000;
					}
				} catch (NumberFormatException e) {
					System.out.println( "KRW1 NumberFormatException: " + value.toString() );
				}
				return Long.toString(v);
			}


			/*-------------------------------------------------------------------------------*\
			 * PROP function (파라미터 없음)
			 * 		escapechar, rtrim, masking, uppercase, lowercase, ymdhms
			\*-------------------------------------------------------------------------------*/
			public Object prop_escapechar( String varName, Object value ) throws TemplateModelException {
				// Escape escapechar
				String v = value.toString(); 
				// Turns the two-character sequences backslash-n and backslash-r into real line
				// breaks; since type conversion runs first and default typing turns real CR and LF
				// into spaces, this lets a default-typed value still carry a line break.
				v = v.replace( "\\n", "\n" );
				v = v.replace( "\\r", "\r" );
				return v;
			}

			public Object prop_rtrim( String varName, Object value ) throws TemplateModelException {
				return MsgValue.rtrim( value.toString() );
			}

			/**
			 * Looks for a rule for this variable in the maskingRules option hash and through the
			 * dbCacheMasking templates, with the same priority as '#' lookups. A rule is a
			 * sequence or a JSON array string whose first element names a template method in the
			 * runtime context; with no rule the value is returned unchanged.
			 */
			public Object prop_masking( String varName, Object value ) throws TemplateModelException {
				ArrayList<Object> list = new ArrayList<Object>();
			
				list.add(new SimpleScalar(value.toString()));

				// find rules
				String methodName = "";
				Object maskingRulesObj = var_options.get("maskingRules");
				TemplateModel val = fetchCacheValue( (TemplateHashModelEx)maskingRulesObj, dbCacheMasking, varName );

				if ( val != null ) {
					if ( val instanceof TemplateSequenceModel ) {
						TemplateSequenceModel arr = (TemplateSequenceModel) val;
						// An empty rule has no method name and is rejected.
						if ( arr.size() == 0 )
							throw new TemplateModelException( "The maskingRules value's first element must be masking method name." );
						methodName = arr.get(0).toString();

						for ( int ii=1; ii < arr.size(); ii++ ) {
							list.add(arr.get(ii).toString());
						}
					}
					else if ( val instanceof TemplateScalarModel ) {
						Object obj = JSONValue.parse( val.toString() );
						
						if ( obj instanceof List) {
							List arr = (List) obj;
							if ( arr.size() == 0 )
								throw new TemplateModelException( "The maskingRules value's first element must be masking method name." );
							methodName = arr.get(0).toString();

							for ( int ii=1; ii < arr.size(); ii++ ) {
								list.add(new SimpleScalar(arr.get(ii).toString()));
							}
						} else {
							throw new TemplateModelException( "The maskingRules value must be JSON Array type." );
						}
					}
					else {
						throw new TemplateModelException( "The maskingRules value must be JSON Array or TemplateSequenceModel type." );
					}

				// apply masking Method
					TemplateMethodModelEx method = (TemplateMethodModelEx)ctx.get(methodName);
					// The arguments are the value first, then the rule's remaining elements in
					// order.
					Object v = method.exec(list);
					return v.toString();
				}
				else {
					return value.toString();
				}
				
			}
			public Object prop_uppercase( String varName, Object value ) throws TemplateModelException {
				return value.toString().toUpperCase();
			}
			public Object prop_lowercase( String varName, Object value ) throws TemplateModelException {
				return value.toString().toLowerCase();
			}

			/**
			 * The value is epoch milliseconds, and an empty value means now; formatting uses the
			 * default time zone, and a value that is not a number throws NumberFormatException.
			 */
			public Object prop_ymdhms(String varName, Object value) throws TemplateModelException {
			
				long t = System.currentTimeMillis();
				if ( !value.toString().isEmpty() ) {
					t = Long.parseLong( value.toString().trim() );
				}

				SimpleDateFormat dfYMDHMS = new SimpleDateFormat("yyyyMMddHHmmss");
				Date d = new Date(t);
				return dfYMDHMS.format(d);

			}

			/*-------------------------------------------------------------------------------*\
			 * 파라미터를 받는 Function
			 * 		sub(2,2), masking(...), mask(...), replaceAll(a,b)
			 *    	주의) param값의 리터럴은 pretranslateLiteralValue() 에서 대치되어 있음.
			\*-------------------------------------------------------------------------------*/
			public Object function_sub( String varName, Object value, List<String> params ) throws TemplateModelException {
				// Uses start and length: sub(2,3) on "abcdefg" gives "cde" and sub(2) gives
				// "cdefg"; a bad number or range becomes a template error.
				if( params.size() <1 || params.size() > 2 )
					throw new TemplateModelException( "sub \ud568\uc218\ub294 1\uac1c \ub610\ub294 2\uac1c\uc758 \ud30c\ub77c\ubbf8\ud130\uac00 \ud544\uc694\ud569\ub2c8\ub2e4." );

				try {
	                int start = Integer.parseInt( params.get(0).trim() );

	                if ( params.size() == 2 ) {
                        int length = Integer.parseInt( params.get(1).trim() );
                        return value.toString().substring(start, start+length);
	                } else {
	                    return value.toString().substring(start);
	                }
				} catch (NumberFormatException e) {
					throw new TemplateModelException(e.toString());
				} catch (IndexOutOfBoundsException e) {
					throw new TemplateModelException(e.toString());
				}
			}
			/**
			 * Passes the value and every parameter, quotes removed, to MethodMasking, all wrapped
			 * as scalars.
			 */
			public Object function_masking( String varName, Object value, List<String> params ) throws TemplateModelException {
				if( params.size() < 1 )
					throw new TemplateModelException( "masking \ud568\uc218\ub294 1~3\uac1c\uc758 \ud30c\ub77c\ubbf8\ud130\uac00 \ud544\uc694\ud569\ub2c8\ub2e4." );

				ArrayList<Object> list = new ArrayList<Object>();

				// escape literal for strings
				list.add(new SimpleScalar(value.toString()));
				
				for ( int ii=0; ii < params.size(); ii++ ) {
					String paramValue = stripStringEscapeLiteral( restoreLiteralValue( params.get(ii) ) );
					list.add(new SimpleScalar( paramValue ));
				}

				MethodMasking method = new MethodMasking();
				Object v = method.exec(list);
				return v.toString();
			}
			/**
			 * Forwards the value and its single parameter, quotes removed, to MethodMask.
			 */
			public Object function_mask( String varName, Object value, List<String> params ) throws TemplateModelException {
				if( params.size() != 1 )
					throw new TemplateModelException( "mask \ud568\uc218\ub294 1\uac1c\uc758 \ud30c\ub77c\ubbf8\ud130\uac00 \ud544\uc694\ud569\ub2c8\ub2e4." );

				MethodMask method = new MethodMask();
				ArrayList<Object> list = new ArrayList<Object>();
				list.add(new SimpleScalar(value.toString()));
				String param0 = stripStringEscapeLiteral( restoreLiteralValue( params.get(0) ) );
				list.add(new SimpleScalar(param0));

				Object v = method.exec(list);
				return v.toString();
			}
			/**
			 * Per String.replaceAll, the first parameter is a regular expression and the second a
			 * replacement; e.g. replaceAll('-','') removes dashes.
			 */
			public Object function_replaceAll( String varName, Object value, List<String> params ) throws TemplateModelException {
				if( params.size() != 2 )
					throw new TemplateModelException( "replaceAll \ud568\uc218\ub294 2\uac1c\uc758 \ud30c\ub77c\ubbf8\ud130\uac00 \ud544\uc694\ud569\ub2c8\ub2e4." );

				String param0 = stripStringEscapeLiteral( restoreLiteralValue( params.get(0) ) );
				String param1 = stripStringEscapeLiteral( restoreLiteralValue( params.get(1) ) );
				return value.toString().replaceAll( param0, param1 );
			}
		}
		/*=========================================================================\
		 *
		 * Var Matcher
		 * 		startTag로 시작해서 endTag가 나타날때까지 찾는 matcher
		 * 		리터럴('' 또는 "") 안의 endTag는 무시한다.
		\*=========================================================================*/
	    static class VarMatcher {
	    	String tagStart;
	    	String tagEnd;
	    	String text;

	    	/**
	    	 * Where the next appendReplacement or appendTail starts copying.
	    	 */
	    	int lastAppendPosition = 0;
	    	/**
	    	 * Start of the current match, or -1 while none is found.
	    	 */
	    	int hitStart = -1;
	    	/**
	    	 * One past the current match's closing tag; the next find searches from here.
	    	 */
	    	int hitEnd = 0;
	    	
	    	VarMatcher( String text, String tagStart, String tagEnd) {
	    		this.text = text;
	    		this.tagStart = tagStart;
	    		this.tagEnd = tagEnd;
	    	}
	    	
	    	/**
	    	 * Example with tags ${ and }: in "Hi ${a}!" the opening tag is at 3 and scanning
	    	 * starts at 5; the '}' at 6 completes the tag, so hitEnd is 7, var() is "a" and
	    	 * group() is "${a}".
	    	 */
	    	boolean find() {
	    		hitStart = -1;
	    		int index = text.indexOf( tagStart, hitEnd );

	    		if ( index < 0 )
	    			return false;

	    		//
	    		// 토큰 시작을 찾았으면 토큰의 끝을 감지해야 한다.
	    		// 
	    		hitStart = index;

	    		char literalChar = 0;
	    		char ch;
	    		int end = text.length();
	    		index += tagStart.length();

	    		// check end token
	    		int endTagMatchedIndex = 0;

	    		while ( index < end ) {
	    			ch = text.charAt(index);

	    			// eat end token
	    			if ( ch == tagEnd.charAt(endTagMatchedIndex) ) {
	    				endTagMatchedIndex++;
	    				if ( endTagMatchedIndex == tagEnd.length() ) {
	    					hitEnd = index + 1;
	    					return true;
	    				}

	    				index++;
	    				continue;
	    			}
	    			// A break in the run restarts the closing-tag match.
	    			endTagMatchedIndex = 0;

	    			// eat literal
	    			if ( ch == '"' || ch == '\'' ) {
	    				literalChar = ch;
	    				
	    				boolean nextCharIsSeq = false;

	    				index++;

	    				while ( index < end ) {
	    					ch = text.charAt(index);

	    					if ( ch == '\\' ) {
	    						nextCharIsSeq = true;
	    					}
	    					else if ( ch == literalChar  && nextCharIsSeq == false ) {
	    						break;
	    					}
	    					else {
	    						nextCharIsSeq = false;
	    					}

	    					index++;
	    				}
	    			}

	    			// Also steps past the closing quote where the inner loop stopped.
	    			index++;
	    		} // end of while

	    		// With no closing tag the search ends, and the caller copies the rest of the text
	    		// unchanged.
	    		return false;
	    	}
	    	
	    	String var() {
	    		return text.substring( 
	    				hitStart + tagStart.length(), 
	    				hitEnd - tagEnd.length() );
	    	}
	    	
	    	String group() {
				return text.substring( hitStart, hitEnd );
	    	}
	    	
	    	/**
	    	 * Valid only after a successful find; copies the text between the previous match and
	    	 * this one, then the replacement.
	    	 */
	    	void appendReplacement( StringBuffer sb, String replacement ) {
	    		// copy delimited text
	    		sb.append( text, lastAppendPosition, hitStart );
	    		// flush replacement
	    		sb.append( replacement );
	    		
	    		lastAppendPosition = hitEnd;
	    	}
	    	
	    	void appendTail( StringBuffer sb ) {
	    		// copy delimited text
	    		sb.append( text, lastAppendPosition, text.length() );
	    	}
	    }
	    
	    /***
		 *     [head][type:]name[?functions]
		 *     
		 *     group(1): head, 플래그 문자 (#, ~, *)
		 *     group(3): type
		 *     group(4): 이름
		 *     group(6): 함수 목록
		 */
	    static class ExtractVarElement {
	    	Matcher m = null;
	    	/**
	    	 * Example: "#*KRW:amount?sub(0,3)?uppercase" gives head "#*", type KRW, name amount
	    	 * and functions "sub(0,3)?uppercase". The name may use word characters and the Hangul
	    	 * syllable range, and the lazy groups still stretch because matches() needs the whole
	    	 * text.
	    	 */
	    	static final Pattern patternVar = Pattern.compile("([#~\\*]*?)(([\\w]+):)?([\\w\\uAC00-\\uD7AF]+?)(\\?(.+?))?");
	    	
	    	static ExtractVarElement extractor( String text ) {
	    		return new ExtractVarElement(text);
	    	}
	    	
	    	ExtractVarElement( String text ) {
	    		m = patternVar.matcher(text);
	    	}

	    	boolean extracted() {
	    		// Must be called before the accessors, which read the groups of this full match.
	    		return m.matches();
	    	}
	    	
	    	/**
	    	 * Empty, not null, when no flag characters precede the name.
	    	 */
	    	String head() {
	    		return m.group(1);
	    	}

	    	/**
	    	 * null when there is no "TYPE:" prefix, which selects type_default.
	    	 */
	    	String type() {
	    		return m.group(3);
	    	}
	    	
	    	String name() {
	    		return m.group(4);
	    	}
	    	
	    	/**
	    	 * null when there is no '?', which eval treats as no functions.
	    	 */
	    	String functions() {
	    		return m.group(6);
	    	}
	    }
	}
}
