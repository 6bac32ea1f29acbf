<#-- 리스너 LSR1: 허용/거부 IP(127.0.0.2 는 L4 로 처리), 최대 세션수 -->
<#assign x = m1.process("accept", "127.0.0.*")>
<#assign x = m1.process("reject", "127.0.0.2")>
<#assign x = m1.process("maxSessions", 16)>
