<#-- 파일큐 → DB 태스크 다섯(VelaDBX, VelaDBXWithOrder, VelaDBXMSql, VelaDBX3, VelaDBX3MSql)의 설정. 큐는 Q2DB_<태스크>.
  MSql 태스크는 SQL 목록(q2db_log 에 처리 순서도 남김), DBX3 류는 ACK 를 sqlAck 로 ack_cd 에만 기록 -->
<#assign acpt = "INSERT INTO q2db_msg (task, seq, sndr, telno_rcv, msg, handler, status) VALUES (:task, :seq, :sndr, :rcv, :msg, :handler, 'F_REQ')">
<#assign rslt = "UPDATE q2db_msg SET status = :fcode, rslt_cd = :telco WHERE task = :task AND seq = :seq">
<#assign ack = "UPDATE q2db_msg SET ack_cd = :telco WHERE task = :task AND seq = :seq">
<#assign log = "INSERT INTO q2db_log (task, seq, fcode, telco) VALUES (:task, :seq, :fcode, :telco)">
<#assign x = m1.session("fileq", "Q2DB_" + TASKNAME)>
<#assign x = m1.session("countFetch", 10)>
<#if TASKNAME?ends_with("MSQL")>
<#assign x = m1.session("sqlAccept", [acpt, log])>
<#assign x = m1.session("sqlResult", [rslt, log])>
<#assign x = m1.session("sqlAck", [ack, log])>
<#else>
<#assign x = m1.session("sqlAccept", acpt)>
<#assign x = m1.session("sqlResult", rslt)>
<#assign x = m1.session("sqlAck", ack)>
</#if>
<#-- VelaDBX: 발신.거래코드.내용구분 이 맞는 요청은 doaccept 대신 이 핸들러로 -->
<#assign x = m1.session("handlers", {"KAE.SMS01.*": "kae.ftl"})>
