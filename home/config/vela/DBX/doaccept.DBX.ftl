<#-- 요청(F_REQ) = 헤더 100 + MSG_FWXREQUEST 본문(수신번호 20, 메시지 168 부터) -->
<#function f off len><#return m1.getString(qmapped, off, len, "UTF-8")?trim></#function>
<#assign x = m1.stack("values", {"task": TASKNAME, "seq": f(0, 20), "fcode": f(40, 6), "sndr": f(20, 10), "rcv": f(120, 16),
	"msg": f(268, f(95, 5)?number - 168), "handler": "doaccept"})>
