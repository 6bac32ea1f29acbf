<#-- 경보: alert/sms 는 경보 큐(m1.properties 의 com.rentavo.m1.ipc.IPCAlert.queue)에 한 건씩 쓴다. 무시간격(초) 안의 같은 경보는 버린다 -->
<#assign info = {"발신번호": "0215880000", "수신번호들": ["01011112222", "01033334444"], "보낸프로그램참고": "alert.ftl",
	"업무식별자": "VELA", "레벨": "WARN", "무시간격": 10}>
<#assign before = m1.new("fileq").count("ALERT")>
alert=${m1.alert("디스크 사용량 90%", info)?c}
repeat=${m1.alert("디스크 사용량 90%", info)?c}
sms=${m1.sms(info + {"메시지내용": "배치 지연", "수신번호들": "01055556666"})?c}
noReceivers=${m1.sms({"메시지내용": "받는 사람 없음"})?c}
queued=${m1.new("fileq").count("ALERT") - before}
