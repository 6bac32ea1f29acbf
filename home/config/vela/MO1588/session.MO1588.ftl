<#-- "1588" MO 절차 프로세스 (VelaXCenter MO1588): 작업은 m1.properties 의 TaskManager[MO1588].tasks. DB(샘플 스키마)를
	먼저 열고, domonitor 가 이미 처리된 MO 는 건너뛰도록 마지막 처리순번을 둔다 -->
<#list m1.new("sql").query2list("select nvl(max(처리순번), 0) n from INSTC.TSCXVSU65") as r><#assign rc = m1.session("seen", r.N)></#list>
