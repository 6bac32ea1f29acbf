<#-- 큐가 빈 동안 3초마다 -->
<#assign x = send(m1.getBytes("00000004PING"))>
<#assign x = m1.stack("sleep", 3000)>
<#assign x = m1.stack("return", true)>
