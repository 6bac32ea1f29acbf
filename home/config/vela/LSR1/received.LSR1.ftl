<#-- 받은 전문의 본문을 "ACK:"+본문 으로 응답한다 -->
<#assign body = received?substring(8)>
<#assign x = m1.log("LSR1 수신: " + body, "info")>
<#assign reply = "ACK:" + body>
<#assign x = ack(m1.getBytes(reply?length?c?left_pad(8, "0") + reply))>
<#assign x = m1.stack("return", 0)>
