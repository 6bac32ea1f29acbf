<#-- 스케줄 그룹의 DB 발송 (VelaDBPoll, schedule 은 스케줄 행): 그룹의 행이 다 나가면 sqlFinish 후 끝 -->
<#assign g = schedule["그룹고유번호"]>
<#assign n = 10>
<#assign x = m1.session("countFetch", n)>
<#assign x = m1.session("finishOnNotFound", true)>
<#assign x = m1.session("sqlSelectPollKey", "SELECT poll_seq.NEXTVAL FROM dual")>
<#assign x = m1.session("sqlUpdatePoll", "UPDATE poll_msg SET poll_key = ?, st = '1' WHERE task = '${g}' AND st = '0' AND ROWNUM <= ${n}")>
<#assign x = m1.session("sqlSelectPolled", "SELECT msg_id, phone, msg FROM poll_msg WHERE poll_key = ? ORDER BY msg_id")>
<#assign x = m1.session("sqlForEach", "UPDATE poll_schedule SET 처리건수 = 처리건수 + :countProcessed WHERE 그룹고유번호 = '${g}'")>
<#assign x = m1.session("sqlClearPolled", "UPDATE poll_msg SET st = '2' WHERE poll_key = ?")>
<#assign x = m1.session("sqlFinish", "UPDATE poll_schedule SET st = '9' WHERE 그룹고유번호 = '${g}'")>
