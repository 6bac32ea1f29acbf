<#-- 전문은 구분자 DELIMETER 로 끝난다. 핸들러 키는 첫 바이트(핸들러가 없으니 received 로 간다) -->
<#assign x = m1.session("szHeader", DELIMETER_HEADER)>
<#assign x = m1.session("DELIMETER", "\r\nEND\r\n")>
<#assign x = m1.session("handlersKeyStart", 0)>
<#assign x = m1.session("handlersKeyLength", 1)>
