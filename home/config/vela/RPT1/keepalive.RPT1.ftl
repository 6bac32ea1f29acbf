<#-- 큐가 비었을 때 -->
<#assign x = send(m1.getBytes("00000004PING"))>
<#assign x = m1.stack("return", true)>
