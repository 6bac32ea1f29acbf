<#-- toJdbcSql: 이름 있는 변수 (:이름, :a.b 경로) 를 JDBC ? 로, 값은 해시 (없으면 스크립트 변수) 에서 -->
<#assign id = 7>
<#assign j = m1.toJdbcSql("select * from tsumssu28 where msg_id = :id and phone = :p.phone", {"id": 1, "p": {"phone": "010"}})>
jdbcSql=${j.jdbcSql}
params=${j.params?join(",")} syntax=${j.syntax?join(",")} values=${j.values.id},${j.values["p.phone"]}
fromVariables=${m1.toJdbcSql("select :id from dual").values.id}
