<#-- VelaFileQTask: XC_IN 의 한 건(received)을 XC_COPY1, XC_COPY2 로 복사. "retry" 로 시작하는 건은 처음 한 번 -1 을 돌려
     읽기가 롤백되고 다시 읽힌다 -->
<#assign text = received?string?trim>
<#if text?starts_with("retry") && !(m1.session(text))??>
	<#assign x = m1.session(text, true)>
	<#assign x = m1.stack("return", -1)>
<#else>
	<#assign x = m1.stack("FILEQS2COPY", "XC_COPY1,XC_COPY2")>
</#if>
