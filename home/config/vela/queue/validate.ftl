<#-- 발송요청 검증과 큐 현황: validateRequest 는 00 정상, 05 업무식별자 없음, 02 번호나 메시지 없음,
     06 유효발송일중시간 밖이거나 요청일시가 24시간 넘음. 옵션에서 "N" 인 항목은 검사하지 않는다 -->
<#assign now = m1.ymdhms()>
<#assign req = {"업무식별자": "VELA", "수신전화번호": "01011112222", "발신전화번호": "0215880000",
	"메시지구분": "S", "메시지내용": "안녕하세요", "요청일시": now}>
<#assign away = (now?substring(8, 10)?number < 12)?then("130000235959", "000000115959")>
ok=${m1.validateRequest(req)}
noBusinessId=${m1.validateRequest(req + {"업무식별자": ""})} lastError=${m1.validateRequest()}
noReceiver=${m1.validateRequest(req + {"수신전화번호": ""})}
noMessage=${m1.validateRequest(req + {"메시지내용": ""})}
outOfWindow=${m1.validateRequest(req + {"유효발송일중시간": away})}
tooOld=${m1.validateRequest(req + {"요청일시": "20200101000000"})}
tooOldSkipped=${m1.validateRequest(req + {"요청일시": "20200101000000"}, {"요청일시": "N"})}
smsqm:
${m1.smsqm()}
livestat:
${m1.smsqm("livestat")}
