<#-- 스케줄 그룹의 파일큐 발송 (VelaFileQPoll): 파일큐 FQ_<그룹> 의 레코드를 큐 POLL_Q 로, 스케줄의 시간격(초)마다 구간건수씩.
	스케줄이 진행중(st '1')일 동안만 돌고, 파일큐가 비면 sqlFinish 후 끝 -->
<#assign g = schedule["그룹고유번호"]>
<#assign x = m1.session("countFetch", 2)>
<#assign x = m1.session("queue", "POLL_Q")>
<#assign x = m1.session("fileq", "FQ_" + g)>
<#assign x = m1.session("sqlCheckRun", "SELECT COUNT(*) FROM poll_schedule WHERE 그룹고유번호 = '${g}' AND st = '1'")>
<#assign x = m1.session("sqlForEach", "UPDATE poll_schedule SET 처리건수 = 처리건수 + :countProcessed WHERE 그룹고유번호 = '${g}'")>
<#assign x = m1.session("sqlFinish", "UPDATE poll_schedule SET st = '9' WHERE 그룹고유번호 = '${g}'")>
