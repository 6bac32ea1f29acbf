<#assign x = send(m1.getBytes(received?length?c?left_pad(8, "0") + received))>
<#assign x = m1.stack("return", true)>
