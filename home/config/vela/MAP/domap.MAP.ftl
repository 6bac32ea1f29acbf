<#-- 라우터 매핑: EAI 전문(received) → FWX 발송요청(mapped). ROUTE 가 "T:이름" 이면 그 타겟으로, "A:이름" 이면 그 타겟만 받는다 -->
<#assign rc = m1.stack("retryOnError", true)>
<#assign tel = m1.parse(received, "EAI")>
<#assign msg = tel.NAME?trim + "님 카드(" + tel.CARDNO?trim?substring(12) + ") " + tel.SVC?trim + " 승인 안내">
<#assign type = (msg?length <= 30)?then("SM", "LM")>
<#assign ymdhms = .now?string("yyyyMMddHHmmss")>
<#assign rc = m1.flatten({"HDR": {"SEQLOCAL": tel.SEQ, "SNDR": "MAP", "TRNCD": tel.SVC, "FTRNCD": "F_REQ", "YMDHMS": ymdhms,
	"CTNTTYPE": type, "ERRCD": "", "F1": "", "CONTRACT": "", "F2": "", "SPEC": type, "F3": "", "CTNTLEN": 330},
	"SEQLOCAL": tel.SEQ, "TELNORCV": tel.RCVPHONE, "TELNOSND": tel.CALLBACK, "TELNORPLY": tel.CALLBACK, "YMDHMSREQ": ymdhms,
	"YMDHMSRCV": ymdhms, "BIZCODE": tel.SVC, "MSGDST": type?substring(0, 1), "MSGTYPE": type?substring(0, 1), "GUID": tel.SEQ,
	"SEQBATCH": "", "MSGCTNT": msg}, "FWXREQ", mapped)>
<#assign rc = m1.stack("mappedLength", 430) + m1.stack("mappedMsgType", type) + m1.stack("selectKey", (type == "SM")?then("SMS", "LMS"))>
<#assign route = tel.ROUTE?trim>
<#if route?starts_with("T:")><#assign rc = m1.stack("specifiedTarget", route?substring(2))></#if>
<#if route?starts_with("A:")><#assign rc = m1.stack("acceptableTargets", {route?substring(2): "primary"})></#if>
<#assign rc = m1.stack("return", true)>
${m1.getString(mapped)?substring(0, 430)}
