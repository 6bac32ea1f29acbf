<#-- intervalKeepAlive 동안 송수신이 없을 때 -->
<#assign x = sendSync(m1.getBytes("00000004PING"), "PING")>
<#assign x = m1.stack("return", true)>
