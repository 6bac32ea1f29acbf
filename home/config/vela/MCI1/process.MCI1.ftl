<#-- MCI 연계 MCI1 (VelaMCITask): 접속할 곳과 발송큐 -->
<#assign x = m1.process("maxSessions", 1)>
<#assign x = m1.process("sourceQ", "MCI1Q")>
<#assign x = m1.process("host", "127.0.0.1")>
<#assign x = m1.process("port", 18803)>
