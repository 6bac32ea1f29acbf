<#-- VelaDBPoll: 작업(TASKNAME)의 대기 행을 폴링키로 표시해 골라 domap 으로 큐(설정 queue)에 쓴다. countDoMax 건이면 sqlFinish 후 끝 -->
<#assign n = 2>
<#assign x = m1.session("countFetch", n)>
<#assign x = m1.session("countDoMax", 4)>
<#assign x = m1.session("sqlSelectPollKey", "SELECT poll_seq.NEXTVAL FROM dual")>
<#assign x = m1.session("sqlUpdatePoll", "UPDATE poll_msg SET poll_key = ?, st = '1' WHERE task = '${TASKNAME}' AND st = '0' AND ROWNUM <= ${n}")>
<#assign x = m1.session("sqlSelectPolled", "SELECT msg_id, phone, msg FROM poll_msg WHERE poll_key = ? ORDER BY msg_id")>
<#assign x = m1.session("sqlPreAccept", "INSERT INTO poll_log (msg_id, task, phone) VALUES (:msg_id, '${TASKNAME}', :phone)")>
<#assign x = m1.session("sqlForEach", "UPDATE poll_job SET processed = processed + :countProcessed WHERE task = '${TASKNAME}'")>
<#assign x = m1.session("sqlClearPolled", "UPDATE poll_msg SET st = '2' WHERE poll_key = ?")>
<#assign x = m1.session("sqlFinish", "UPDATE poll_job SET st = 'F' WHERE task = '${TASKNAME}'")>
