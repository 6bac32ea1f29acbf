<#-- VelaDBPollEx: 폴링키와 표시된 행을 {call ...} 로 (H2 함수 POLL_KEY, POLL_SELECT; 오라클에서는 프로시저) -->
<#assign n = 10>
<#assign x = m1.session("countFetch", n)>
<#assign x = m1.session("sqlSelectPollKey", "{call POLL_KEY()}")>
<#assign x = m1.session("sqlUpdatePoll", "UPDATE poll_msg SET poll_key = ?, st = '1' WHERE task = '${TASKNAME}' AND st = '0' AND ROWNUM <= ${n}")>
<#assign x = m1.session("sqlSelectPolled", "{call POLL_SELECT(:폴링키)}")>
<#assign x = m1.session("sqlForEach", "UPDATE poll_job SET processed = processed + :countProcessed WHERE task = '${TASKNAME}'")>
<#assign x = m1.session("sqlClearPolled", "UPDATE poll_msg SET st = '2' WHERE poll_key = ?")>
