<#-- 통계: TObjStat (그룹별 합계), TObjSummation (키별 합), TObjStatDays (발송내역 → 일별통계, 데이터 소스 stat) -->
<#assign stat = m1.new("java:com.rentavo.m1vela.ftl.obj.TObjStat")>
<#assign rc = stat.addStatCollection("byPhone", ["PHONE"], ["CNT"])>
<#assign rc = stat.runStat([{"PHONE": "010", "CNT": 1}, {"PHONE": "010", "CNT": 2}, {"PHONE": "011", "CNT": 5}])>
TObjStat=<#list stat.getStatCollection("byPhone") as r>${r.PHONE}:${r.CNT};</#list>
<#assign sum = "com.rentavo.m1vela.ftl.obj.TObjSummation"?new(10, 2)>
<#assign rc = sum.sum("a") + sum.sum("a") + sum.sum("a", 1, 10) + sum.sums("b", 3, 4)>
TObjSummation=a:${sum.a[0]}/${sum.a[1]} b:${sum.b[0]}/${sum.b[1]} keys=<#list sum as v>${v};</#list>
<#assign days = m1.new("java:com.rentavo.m1vela.ftl.obj.TObjStatDays")>
exec=${days.exec("delete from 일별통계", "stat")} scan=${days.scan("select * from 발송내역 where 분배일 = '20240101'", "stat")}
insert=${days.insert("insert into 일별통계 values (:통계구분, :주기코드, :기준년월일, :대상식별자, :메시지구분, :그룹값1, :그룹값2, :그룹값3,"
	+ " :요청건수, :성공건수, :실패건수, :진행건수, :버림건수, :금액)", "stat")}
<#list m1.new("sql", "stat").query2array("select 통계구분 || '.' || 대상식별자 k, 요청건수, 성공건수, 실패건수, 진행건수, 버림건수 from 일별통계 order by 1") as r>
${r?values?join(" ")}
</#list>
