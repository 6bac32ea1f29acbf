<#-- body -> "ACK <BODY>"; an empty body gives return 0 (400) -->
<#if INPUTDATA?string?trim == "">
	<#assign x = m1.stack("return", 0)>
<#else>
	<#assign x = m1.stack("mappedSize", m1.addString(target, "ACK " + INPUTDATA?string?upper_case))>
	<#assign x = m1.stack("return", 1)>
</#if>
