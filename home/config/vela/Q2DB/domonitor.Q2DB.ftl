<#-- 1초마다: 기록된 행이 바뀌면 로그에 보인다 -->
<#assign sql = m1.new("sql")>
<#assign text = "">
<#list sql.query2list("SELECT * FROM q2db_msg ORDER BY task, seq") as r>
<#assign text += "\nq2db_msg ${r.TASK} ${r.SEQ} ${r.SNDR!} ${r.MSG} handler=${r.HANDLER!} status=${r.STATUS} ack=${r.ACK_CD!} rslt=${r.RSLT_CD!}">
</#list>
<#list sql.query2list("SELECT * FROM q2db_log ORDER BY log_no") as r>
<#assign text += "\nq2db_log ${r.LOG_NO} ${r.TASK} ${r.SEQ} ${r.FCODE} ${r.TELCO!}">
</#list>
<#if text != (m1.session("shown")!"")><#assign x = m1.log(text, "info")><#assign x = m1.session("shown", text)></#if>
<#assign x = sql.close()>
