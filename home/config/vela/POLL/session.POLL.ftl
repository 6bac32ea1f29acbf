<#-- VelaXCenter POLL: DB 폴링 작업(TaskManager[POLL].tasks)만 띄우는 프로세스. DB 캐시(xcenter.dbcache) 설정은 없다.
  작업보다 먼저 DB 를 연다 (메모리 H2 의 INIT 스크립트가 여러 연결에서 한꺼번에 돌지 않게) -->
<#assign sql = m1.new("sql") x = sql.query2array("SELECT COUNT(*) N FROM poll_msg") x = sql.close()>
<#assign x = m1.stack("return", true)>
