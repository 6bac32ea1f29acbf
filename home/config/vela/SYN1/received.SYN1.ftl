<#-- "ACK:"+키 응답이면 syncKey 로 알린다 -->
<#assign msg = received?substring(8)>
<#if msg?starts_with("ACK:")>
<#assign x = m1.stack("syncKey", msg?substring(4))>
</#if>
<#assign x = m1.stack("return", 0)>
