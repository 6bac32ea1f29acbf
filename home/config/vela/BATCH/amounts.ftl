<#-- "이름,금액" 행의 금액 합계를 out 에 쓴다. 금액이 숫자가 아니면 스크립트 오류: errorMsg 를 남기고 error 폴더로 보낸다 -->
<#assign sum = 0 n = 0>
<#list INPUT_FILE as line>
	<#attempt>
		<#assign sum = sum + line?split(",")[1]?trim?number n = n + 1>
	<#recover>
		<#assign x = m1.stack("return", false) x = m1.stack("move", 1) x = m1.stack("errorMsg", line)>
	</#attempt>
</#list>
<#assign x = m1.saveText("sum=" + sum + "\n", m1.sysenv.M1_HOME + "/batch/out/" + INPUT_FILE_NAME + ".out")>
<#assign x = m1.stack("tot_count", n)>
