<#-- 상대방 응답 -->
<#assign x = m1.log("RPT1 응답: " + received?substring(8), "info")>
<#assign x = m1.stack("return", 0)>
