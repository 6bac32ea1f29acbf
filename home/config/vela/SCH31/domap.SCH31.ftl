<#-- 스케줄 행의 작업이 발송 작업(subTask): SCHDB 는 VelaDBPoll, F:SCHFQ 는 VelaFileQPoll -->
<#assign x = m1.stack("subTask", schedule["작업"])>
<#assign x = m1.stack("return", 1)>
