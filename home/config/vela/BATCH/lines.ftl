<#-- 읽은 행을 $M1_HOME/batch/out/<파일>.out 에 옮겨 쓴다. "move=N" 행은 파일을 error(1)/undone(2) 폴더로 보낸다 -->
<#assign out = "" n = 0>
<#list INPUT_FILE as row>
	<#assign out = out + "${row}\n" n = n + 1>
	<#if row?starts_with("move=")><#assign x = m1.stack("move", row?substring(5)?number)></#if>
</#list>
<#assign x = m1.saveText(out, m1.sysenv.M1_HOME + "/batch/out/" + INPUT_FILE_NAME + ".out")>
<#assign x = m1.stack("tot_count", n)>
