<#-- VelaFileQTask 세션: 읽을 파일큐 -->
<#assign x = m1.session("fileq", "XC_IN")>
