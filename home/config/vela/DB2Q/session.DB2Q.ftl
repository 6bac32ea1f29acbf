<#-- VelaDB2QTask: 대기 행을 FWX 레코드로 만들어 파일큐(설정 queue)에 쓴다. 파일큐 잔량이 maxRemains(설정)를 넘으면 쉰다 -->
<#assign n = 10>
<#assign x = m1.session("countFetch", n)>
<#assign x = m1.session("sqlSelectPollKey", "SELECT poll_seq.NEXTVAL FROM dual")>
<#assign x = m1.session("sqlUpdatePoll", "UPDATE poll_msg SET poll_key = ?, st = '1' WHERE task = '${TASKNAME}' AND st = '0' AND ROWNUM <= ${n}")>
<#assign x = m1.session("sqlSelectPolled", "SELECT msg_id, phone, msg FROM poll_msg WHERE poll_key = ? ORDER BY msg_id")>
<#assign x = m1.session("sqlForEach", "UPDATE poll_job SET processed = processed + :countProcessed WHERE task = '${TASKNAME}'")>
<#assign x = m1.session("sqlClearPolled", "UPDATE poll_msg SET st = '2' WHERE poll_key = ?")>
