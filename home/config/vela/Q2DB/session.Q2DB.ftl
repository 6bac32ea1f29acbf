<#-- VelaXCenter Q2DB: 태스크는 m1.properties 의 TaskManager[Q2DB].tasks. 태스크와 모니터보다 먼저 DB 를 열어
  (메모리 H2 의 INIT 스크립트가 여러 연결에서 한꺼번에 돌지 않게) 기록된 건수를 남긴다 -->
<#assign sql = m1.new("sql")>
<#assign x = m1.log("q2db_msg=" + sql.query2array("SELECT COUNT(*) N FROM q2db_msg")[0].N, "info")>
<#assign x = sql.close()>
