<#-- FTP: /tmp/vela-ftp.txt 를 FTP 서버(-host, -port, 기본 127.0.0.1:2121, 사용자 vela/vela)에 vela-ftp.txt 로 올린다 -->
<#assign rc = m1.saveText("order 16", "/tmp/vela-ftp.txt") ftp = m1.new("ftp")>
<#assign rc = ftp.setIp(m1.commandLine.host!"127.0.0.1") + ftp.setPort(m1.commandLine.port!"2121") + ftp.setUser("vela") + ftp.setPass("vela")
	+ ftp.setPassive("true") + ftp.setLocalFileName("/tmp/vela-ftp.txt") + ftp.setRemoteFileName("vela-ftp.txt")>
transfer=${ftp.transfer()}
<#assign rc = ftp.setPass("wrong")>
wrongPassword=${ftp.transfer()}
