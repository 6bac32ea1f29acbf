<#-- TCP: 되돌려 주는 서버(-host, -port, 기본 127.0.0.1:9000)에 고정 길이로, 또 헤더의 길이(6자리, 본문만)로 받는다 -->
<#assign host = m1.commandLine.host!"127.0.0.1" port = m1.commandLine.port!"9000">
<#assign tcp = m1.new("tcp") req = m1.getBytes("000005HELLO") rcv = m1.new("bytes", 64)>
connect=${tcp.connect(host, port, 2000)}
fixed=${tcp.send1(host, port, req, 11, rcv, 11)} got=${m1.getString(rcv)?trim} sent=${tcp.sent}
header=${tcp.send1({"host": host, "port": port, "sendBytes": req, "szSend": 11, "rcvBytes": rcv, "szHeader": 6, "posLength": 0, "szLength": 6, "bodyOnlyLength": "true"})}
close=${tcp.close()}
noPeer=${tcp.connect(host, 1, 2000)}
