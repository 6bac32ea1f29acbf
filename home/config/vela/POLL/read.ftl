<#-- 큐 POLL_Q 의 레코드를 한 줄씩 찍는다. 1초 안에 오는 것이 없기를 10번 하면 끝 (읽는 동안 읽는 쪽이 살아 있다) -->
<#assign bs = m1.new("bytes", 200)>
<#assign empty = 0>
<#list 1..1000 as i>
	<#assign n = m1.qRead("POLL_Q", bs)>
	<#if n gt 0>
${m1.getString(bs, 0, n, "UTF-8")}
	<#else>
		<#assign empty = empty + 1>
		<#if empty gte 10><#break></#if>
	</#if>
</#list>
