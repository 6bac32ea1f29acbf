<#-- 리포터의 발송큐(-queue=큐이름, 기본 RPT1Q)에 레코드 3건을 넣는다 -->
<#assign fq = m1.new("fileq")>
<#assign qname = m1.commandLine.queue!"RPT1Q">
${qname}: ${fq.writeN(qname, [0, 0, 0], [m1.getBytes("rec-1"), m1.getBytes("rec-2"), m1.getBytes("rec-3")])}
