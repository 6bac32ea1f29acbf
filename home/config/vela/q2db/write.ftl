<#-- Q2DB 태스크들의 입력: 요청 둘(S0001 은 KAE 핸들러 대상)과 결과·ACK 를 도착 순서대로(S0001 의 RSLT 가 ACK 보다 먼저)
  파일큐 Q2DB_<태스크> 다섯과 IPC 채널 Q2DB_CH 에 쓴다. 레코드 = 헤더 100 (MSG_FWXHEADER) + 본문 -->
<#function rec seq sndr fcode body><#return (seq?right_pad(20) + sndr?right_pad(10) + "SMS01"?right_pad(10) + fcode?right_pad(6)
	+ "20240101120000SM")?right_pad(95) + body?length?c?left_pad(5, "0") + body></#function>
<#function req seq sndr rcv msg><#return rec(seq, sndr, "F_REQ", (seq?right_pad(20) + rcv)?right_pad(168) + msg)></#function>
<#function rslt seq fcode telco><#return rec(seq, "KAE", fcode, (seq?right_pad(20) + "01" + telco)?right_pad(120))></#function>
<#assign recs = [req("S0001", "KAE", "01011112222", "hello kae"), req("S0002", "WEB", "01033334444", "hello web"),
	rslt("S0001", "F_RSLT", "R00"), rslt("S0001", "F_ACK", "A00"), rslt("S0002", "F_ACK", "A00")]>
<#assign fq = m1.new("fileq")>
<#list ["DBX", "DBXORD", "DBXMSQL", "DBX3", "DBX3MSQL"] as t>
<#list recs as r><#assign x = fq.write1("Q2DB_" + t, 1, m1.getBytes(r))></#list>
Q2DB_${t}=${fq.count("Q2DB_" + t)}
</#list>
<#list recs as r><#assign x = m1.qwrite("Q2DB_CH", m1.getBytes(r))></#list>
Q2DB_CH=${m1.qRemains("Q2DB_CH")}
