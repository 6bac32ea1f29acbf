<#assign x = m1.log("MCI1 응답: " + received?substring(8), "info")>
<#assign x = m1.stack("return", 0)>
