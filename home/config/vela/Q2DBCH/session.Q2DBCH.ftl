<#-- VelaQ2DBTask: IPC 채널 Q2DB_CH 의 레코드를 종류와 상관없이 q2db_log 에. SQL 오류면 채널을 되돌리고 1초 쉰다 -->
<#assign x = m1.session("queue", "Q2DB_CH")>
<#assign x = m1.session("countFetch", 10)>
<#assign x = m1.session("sleepOnSQLError", 1000)>
<#assign x = m1.session("sqlTask", "INSERT INTO q2db_log (task, seq, fcode, telco) VALUES (:task, :seq, :fcode, :telco)")>
