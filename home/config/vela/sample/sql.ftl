<#-- SQL: m1.new("sql") 는 기본 데이터 소스, m1.new("sql", 이름) 은 m1.properties 의 그 데이터 소스. 파일은 -dir= 아래에 -->
<#assign sql = m1.new("sql") dir = m1.commandLine.dir>
<#assign rc = sql.execute("delete from tsumssu28 where msg_id > 1")>
<#assign b = sql.newBatch("insert into tsumssu28 (msg_id, phone, msg) values (:id, :phone, :msg)")>
<#list [{"id": 2, "phone": "0102", "msg": "two"}, {"id": 3, "phone": "0103", "msg": "three"}] as r><#assign rc = b.addBatch(r)></#list>
batchCount=${b.batchCount} executeBatch=${b.executeBatch()} errorExists=${b.errorExists?c}${b.lastError}
update=${sql.update("update tsumssu28 set msg = :msg where msg_id = :id", {"id": 3, "msg": "THREE"})} commit=${sql.commit()}
<#assign rc = sql.update("update tsumssu28 set msg = 'gone'", {})>rollback=${sql.rollback()}
query=${sql.query("select msg_id, msg from tsumssu28 where msg_id >= :min order by msg_id", {"min": 2})} meta=${sql.meta?join(",")} rows=<#list sql.rows as r>${r?join(":")};</#list>
query=${sql.query("select msg from tsumssu28 where msg_id = 1")} meta=${sql.meta?join(",")} rows=<#list sql.rows as r>${r?join(":")};</#list>
query2array=<#list sql.query2array("select msg from tsumssu28 where phone = :p.phone", {"p": {"phone": "0102"}}) as r>${r.MSG}</#list>
query2list=<#list sql.query2list("select msg_id, msg, img from tsumssu28 order by msg_id") as r>${r.MSG_ID}=${r.MSG}/${r.IMG};</#list>
p=${sql.query2arrayp("select msg from tsumssu28 where msg_id = :id", {"id": 2})[0].MSG},<#list sql.query2listp("select msg from tsumssu28 where msg_id = :id", {"id": 3}) as r>${r.MSG}</#list>,${sql.executep("update tsumssu28 set phone = :p where msg_id > 1", {"p": "0100"})}
dummyValues=${sql.dummyValues("select * from t where a = :a and b = :b")?keys?join(",")}
finalizeSyntax=${sql.finalizeSyntax("select * from t where a = :a and b = :b", {"a": "it's", "b": 2})}
bad=${sql.query("select nosuch from tsumssu28")} errorExists=${sql.errorExists?c} lasterror=${sql.lasterror()?keep_before(";")}
lob2file=${sql.lob2file(dir + "/img.bin", "select img from tsumssu28 where msg_id = :id", {"id": 1})?c} imageDown=${sql.imageDown(dir + "/body.txt", "select body from tsumssu28 where msg_id = 1")?c}
