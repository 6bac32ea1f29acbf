<#-- VelaXCenter 모니터: 1초마다 실행. 통계(큐 현황과 프로세스 카운터)의 큐 부분이 바뀌면 로그에 남긴다 -->
<#assign now = m1.smsqm()>
<#if now != (m1.process("smsqm")!"-")>
	<#assign x = m1.process("smsqm", now)>
	<#assign x = m1.log("monitor:\n" + now, "info")>
</#if>
