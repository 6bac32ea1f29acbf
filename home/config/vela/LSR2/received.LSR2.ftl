<#-- 구분자까지 받은 전문 그대로 "ACK:" 를 붙여 응답한다 -->
<#assign x = m1.log("LSR2 수신: " + received, "info")>
<#assign x = ack(m1.getBytes("ACK:" + received))>
<#assign x = m1.stack("return", 0)>
