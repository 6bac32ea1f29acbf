<#-- VelaTask: 인사말과 횟수를 xc_code 의 HELLO 행에 쓰고(DB 캐시 xc 가 바뀐다) 0(쉼)을 돌려준다. 인사말이 bye 면 -300(끝) -->
<#if greeting == "bye">
	<#assign x = m1.stack("return", -300)>
<#else>
	<#assign n = (m1.session("n")!0) + 1>
	<#assign x = m1.session("n", n)>
	<#assign sql = m1.new("sql")>
	<#assign x = sql.update("update xc_code set name = :name where code = 'HELLO'", {"name": greeting + " #" + n})>
	<#assign x = sql.commit()>
	<#assign x = sql.close()>
	<#assign x = m1.log(TASKNAME + ": " + greeting + " #" + n, "info")>
</#if>
