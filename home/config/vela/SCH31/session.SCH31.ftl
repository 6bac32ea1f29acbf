<#-- VelaDBPoll31: 이 dispatcher 의 스케줄 가운데 발송시각이 된 행 하나를 잡는다. 동시에 도는 DB 발송은 maxPollIntances 개까지 -->
<#assign x = m1.session("maxPollIntances", 2)>
<#assign x = m1.session("sqlSelectPollKey", "SELECT poll_seq.NEXTVAL FROM dual")>
<#assign x = m1.session("sqlUpdatePoll", "UPDATE poll_schedule SET poll_key = ?, st = '1' WHERE dispatcher = '${TASKNAME}' AND st = '0' AND 발송시각 <= CURRENT_TIMESTAMP AND ROWNUM <= 1")>
<#assign x = m1.session("sqlSelectPolled", "SELECT 그룹고유번호, 작업, 시간격, 구간건수 FROM poll_schedule WHERE poll_key = ?")>
