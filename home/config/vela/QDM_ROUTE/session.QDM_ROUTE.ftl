<#-- VelaQDMTask 세션: 원본 파일큐와 대상 파일큐들 -->
<#assign x = m1.session("fqSource", "XC_ROUTE")>
<#assign x = m1.session("fqTargets", "XC_ROUTE_A,XC_ROUTE_B")>
