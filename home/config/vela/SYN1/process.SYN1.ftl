<#-- 동기 리포터 SYN1: 세션 1개, 발송큐 SYN1Q -->
<#assign x = m1.process("maxSessions", 1)>
<#assign x = m1.process("sourceQ", "SYN1Q")>
