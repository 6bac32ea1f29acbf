<#-- 리스너 LSR2: 구분자 전문 -->
<#assign x = m1.process("accept", "127.0.0.*")>
