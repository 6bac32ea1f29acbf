<#-- 접속 직후 LOGON 전문 -->
<#assign x = send(m1.getBytes("00000005LOGON"))>
