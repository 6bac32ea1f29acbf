<#-- 큐 레코드를 보내고, 레코드 자체를 키로 ACK 를 기다린다 -->
<#assign x = sendSync(m1.getBytes(received?length?c?left_pad(8, "0") + received), received?string)>
<#assign x = m1.stack("return", true)>
