<#-- VelaDBPollNew: VelaDBPoll 과 같다. 오라클에서는 sqlUpdateReturn (UPDATE ... RETURNING ... INTO :변수) 한 문장으로 표시와 조회를 한다:
	m1.session("sqlUpdateReturn", "UPDATE poll_msg SET st = '2' WHERE task = '${TASKNAME}' AND st = '0' AND ROWNUM <= 10 RETURNING msg_id, phone, msg INTO :msg_id, :phone, :msg")
	H2 는 OracleConnection 이 아니어서 그 길은 건너뛰므로 여기서는 두지 않는다 -->
<#assign n = 10>
<#assign x = m1.session("countFetch", n)>
<#assign x = m1.session("sqlSelectPollKey", "m1.sequence")>
<#assign x = m1.session("sqlUpdatePoll", "UPDATE poll_msg SET poll_key = ?, st = '1' WHERE task = '${TASKNAME}' AND st = '0' AND ROWNUM <= ${n}")>
<#assign x = m1.session("sqlSelectPolled", "SELECT msg_id, phone, msg FROM poll_msg WHERE poll_key = ? ORDER BY msg_id")>
<#assign x = m1.session("sqlPreAccept", "INSERT INTO poll_log (msg_id, task, phone) VALUES (:msg_id, '${TASKNAME}', :phone)")>
<#assign x = m1.session("sqlForEach", "UPDATE poll_job SET processed = processed + :countProcessed WHERE task = '${TASKNAME}'")>
<#assign x = m1.session("sqlClearPolled", "UPDATE poll_msg SET st = '2' WHERE poll_key = ?")>
