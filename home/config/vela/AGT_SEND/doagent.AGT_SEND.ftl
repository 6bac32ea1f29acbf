<#-- VelaAgent: 발송요청 INPUTDATA (MSG_FWXHEADER 100 + MSG_FWXREQUEST) 을 받아 ackResult 를 정한다:
     받는번호(요청 본문 20번째부터 16자리)가 있으면 0, 없으면 2. return 1 이면 F_ACK 가 파일큐 XC_ACK 로 -->
<#assign rcv = m1.getString(INPUTDATA, 120, 16, "UTF-8")?trim>
<#assign x = m1.log(TASKNAME + ": send to [" + rcv + "]", "info")>
<#assign x = m1.stack("ackResult", rcv?has_content?then(0, 2))>
<#assign x = m1.stack("return", 1)>
