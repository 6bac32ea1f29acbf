<#-- XML 규칙으로 SMS 문구 만들기 (XMLMsgMap, 규칙 config/msgmap/sample.xml): 전문 바이트, 해시, parse, fieldNames,
     맞는 규칙이 없는 전문(mapped=false, errCode=-1), 그리고 ?new 로 만드는 예전 ftl.obj 판 -->
<#assign xml = m1.sysenv.M1_HOME + "/config/msgmap/sample.xml">
<#assign mm = m1.new("java:com.syrinex.m1.vela.XMLMsgMap")>
loadDefinition=${mm.loadDefinition(xml)?c} fieldNames=${mm.fieldNames?join(",")}
<#macro show r>mapped=${r.mapped?c} errCode=${r.errCode} desc=${r.desc!""} Svc_s=${r.Svc_s} callback=${r.callback} rcvphone=${r.rcvphone} msg=${r.msg}</#macro>
<#assign tel = "0100홍길동   000001200001012345678STARBUCKS GANGNAM   ">
bytes: <@show mm.map(m1.getBytes(tel, "UTF-8"))/>
hash: <@show mm.map({"TRCD": "0401", "NAME": "김철수", "AMOUNT": "5000", "PHONE": "01099998888", "SHOP": "GS25"})/>
<#assign p = mm.parse("0100이영희   000000990001055556666TEST SHOP           ")>
parse=${p.TRCD},${p.NAME?trim},${p.SHOP?trim} → <@show mm.map(p)/>
no rule: <@show mm.map(m1.getBytes("0900홍길동   000001200001012345678STARBUCKS GANGNAM   ", "UTF-8"))/>
<#assign old = "com.rentavo.m1vela.ftl.obj.XMLMsgMap"?new()>
<#assign r = old.loadDefinition(xml) && true>
<#assign r = old.map(m1.getBytes(tel, "UTF-8"))>
ftl.obj: errCode=${r.errCode} mapCount=${r.mapCount} msg=${r.msg}
