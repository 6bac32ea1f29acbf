<#-- 1초마다: 새로 처리된 MO (INSTC.TSCXVSU65) 마다 발신 -> 수신번호, 응답, 처리상태와 출력 큐 건수를 로그에 남긴다 -->
<#assign sql = m1.new("sql") fq = m1.new("fileq")>
<#list sql.query2list("select 처리순번, trim(substr(MO전문, 137, 16)) 발신, trim(substr(MO전문, 121, 16)) 수신, trim(substr(MO전문, 269, 80)) 응답, 처리상태, 업무번호 from INSTC.TSCXVSU65 where 처리순번 > " + m1.session("seen") + " order by 처리순번") as r>
<#assign rc = m1.session("seen", r.처리순번) + m1.log("MO(${r.업무번호}) ${r.발신} -> ${r.수신} \"${r.응답!}\" 처리상태 ${r.처리상태}; 큐 SMS ${fq.count('MO_SMS')} EML ${fq.count('MO_EML')} KAE ${fq.count('MO_KAE')} KBF ${fq.count('MO_KBF')} MO ${fq.count('MO_1588')}", "info")>
</#list>
