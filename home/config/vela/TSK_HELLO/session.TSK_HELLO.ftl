<#-- VelaTask 세션: 작업 설정 sessions 의 greeting 이 없으면 초기화 실패 -->
<#if !greeting??>
	<#assign x = m1.stack("return", false)>
	<#assign x = m1.stack("errorMsg", "sessions 설정에 greeting 이 없습니다")>
</#if>
