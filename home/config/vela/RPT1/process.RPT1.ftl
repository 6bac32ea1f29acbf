<#-- 리포터 RPT1: 세션 1개, 발송큐 RPT1Q -->
<#assign x = m1.process("maxSessions", 1)>
<#assign x = m1.process("sourceQ", "RPT1Q")>
