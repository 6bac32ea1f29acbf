<#-- VelaFileQTaskEx 세션: 읽을 파일큐와 한 번에 읽을 건수 -->
<#assign x = m1.session("fileq", "XC_BATCH")>
<#assign x = m1.session("countFetch", 3)>
