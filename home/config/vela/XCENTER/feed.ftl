<#-- VelaXCenter XCENTER 가 도는 동안 그 작업들에 일을 준다 (결과는 XCENTER/show.ftl 로 본다) -->
<#assign fq = m1.new("fileq")>
FQT_IN: ${fq.writeN("XC_IN", [1, 1], [m1.getBytes("one"), m1.getBytes("retry-two")])}
FQX_BATCH: ${fq.writeN("XC_BATCH", [1, 1, 1, 1], [m1.getBytes("a"), m1.getBytes("b"), m1.getBytes("c"), m1.getBytes("d")])}
QDM_ROUTE: ${fq.writeN("XC_ROUTE", [1, 1, 1], [m1.getBytes("A-1"), m1.getBytes("B-1"), m1.getBytes("A-2")])}
<#-- 발송요청 = MSG_FWXHEADER (seqLocal 20, sndr 10, trnCd 10, fTrnCd 6, ymdHmsCrt 14, ... ctntLen 95 에 5자리)
     + MSG_FWXREQUEST 2168 바이트 (seqLocal 20, telnoRcv 16, ...) -->
<#list [["M0001", "01012345678"], ["M0002", ""]] as r>
<#assign hdr = (r[0]?right_pad(20) + "SAMPLE"?right_pad(10) + "SMS"?right_pad(10) + "F_REQ " + .now?string("yyyyMMddHHmmss"))?right_pad(95) + "02168">
AGT_SEND ${r[0]}: ${m1.qwrite("XC_SEND", m1.getBytes(hdr + (r[0]?right_pad(20) + r[1])?right_pad(2168)))}
</#list>
