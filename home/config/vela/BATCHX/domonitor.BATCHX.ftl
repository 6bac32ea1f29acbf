<#-- 1초마다: 입력 폴더와 그 아래 process/done/error/undone 의 파일이 바뀌면 로그에 보인다 -->
<#assign text = "">
<#list ["", "process", "done", "error", "undone"] as d>
<#assign text += "\nbatch/in/${d}:"><#list m1.new("javafile", m1.sysenv.M1_HOME + "/batch/in/" + d).listFiles?sort_by("name") as f><#if f.isFile><#assign text += " " + f.name></#if></#list>
</#list>
<#if text != (m1.session("shown")!"")><#assign x = m1.log(text, "info")><#assign x = m1.session("shown", text)></#if>
