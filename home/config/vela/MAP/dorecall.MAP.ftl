<#-- 라우터 회수: 타겟 큐(SOURCEQUEUE)에서 되찾은 FWX 레코드(received)를 다시 보낸다. VSM01 의 SMS(SM)는 문구 앞에
     "[재발송]" 을 붙여 VLM01 로만, 그 밖(A:VSM01 로 VSM01 만 받게 한 LMS)은 return false 로 그 큐에 남는다 -->
<#assign rec = m1.parse(received, "FWXREQ")>
<#if SOURCEQUEUE == "VSM01" && rec.HDR.CTNTTYPE == "SM">
<#assign rc = m1.flatten(rec + {"MSGCTNT": "[재발송] " + rec.MSGCTNT}, "FWXREQ", mapped)>
<#assign rc = m1.stack("mappedLength", 430) + m1.stack("acceptableTargets", {"VLM01": "primary"}) + m1.stack("return", true)>
<#else>
<#assign rc = m1.stack("errorMsg", SOURCEQUEUE + " 회수 안 함 " + rec.SEQLOCAL)>
</#if>
