<#-- VelaAgent 세션: 준비할 것 없음 -->
