<#-- 스크립트 라이브러리: JSON, 변수 문자열, 메시지 템플릿, 마스킹, Base64/JWT/AES, 시간, 파일, 쉘, EAI -->
<#assign order = {"id":"A-1", "items":[{"code":"X1", "qty":2}, {"code":"Y2", "qty":1}]}>
<#assign json = m1.toJsonString(order, 0)>
json=${json} roundtrip=${(m1.toJsonString(m1.parseJsonValue(json, true), 0) == json)?c}
<#assign vars = m1.parseVars("$name=김철수|$phone=01012345678|$amt=1234567")>
var2message=${m1.var2message(r"${name}님 ${amt}원", vars)}
sysvar2message=${m1.sysvar2message(r"${name?sub(0,1)}** ${KRW:amt}원 ${*phone}[${~memo}]", vars, {"maskingRules":{"phone":["maskPhone"]}})}
format=[${m1.format("%-10s|%5s", vars.name, "ab")}]
masks=${m1.maskId("900101-1234567")} ${m1.maskCardNo("1234-5678-9012-3456")} ${m1.maskEmail("hong@example.com")}
<#assign b64 = m1.encodeBase64(m1.getBytes(json, "UTF-8"))>
base64=${(m1.getString(m1.decodeBase64(b64), "UTF-8") == json)?c} uri=${m1.encodeURIComponent("a b&c")}
<#assign token = m1.getJWTToken('{"alg":"HS256","typ":"JWT"}', '{"sub":"kim"}', "HMACSHA256", "secret", "UTF-8")>
jwt=${m1.decodeJWTToken(token, "secret", "UTF-8").payload.sub} tampered=${m1.decodeJWTToken(token + "x", "secret", "UTF-8").error}
<#assign aes = m1.aesencode("평문", "0123456789abcdef")>
aes=${aes} ${m1.aesdecode(aes, "0123456789abcdef")} encrypt=${m1.encrypt("평문")}
time=${m1.ymdhms(m1.ymdhms2millis("20240131235959"))} uuid=${m1.uuid()?length} seq=${m1.nextSequence("lib")},${m1.nextSequence("lib")}
decode=${m1.decode("B", "A", "에이", "B", "비", "기타")} oneOf=${m1.oneOf("B", ["A", "B"])?c} replaceAll=${m1.replaceAll("a1b22", "\\d+", "#")}
<#assign dir = m1.sysprops["java.io.tmpdir"] + "/vela-library">
<#assign rc = m1.saveText(r"주문 ${id}", dir + "/order.txt", order)>
files=${m1.loadText(dir + "/order.txt")} ${m1.listfiles(dir, ".*\\.txt")?size} ${m1.deleteFile(dir + "/order.txt")}
shell=${m1.runShell(["sh", "-c", "exit 3"])} ${m1.runShell(["echo", "hi"], -1)?trim}
<#assign B = m1.statics["com.rentavo.m1vela.ftl.Bitwise"]>
bitwise=${B.and(12, 10)} ${B.bstr(B.set(8, 0))}
<#-- EAI 디스패처: M1_EAI_DISPATCH_ROOT 의 dispatch.EAI.ftl 이 돌려준 조각 -->
<#assign reply = m1.statics["com.rentavo.m1vela.ftl.obj.SamsungCardEAIDispatcher"].dispatchMessage(m1.statics["java.lang.String"].valueOf("PINGabc").getBytes())>
eai=<#list reply as b>${m1.intToString(b?int)}</#list>
