<#-- 큐 레코드(received)를 8자리 길이 + 본문 으로 보낸다. 보내고 나면 쉬지 않는다 -->
<#assign x = send(m1.getBytes(received?length?c?left_pad(8, "0") + received))>
<#assign x = m1.stack("sleepOnError", 0)>
<#assign x = m1.stack("return", true)>
