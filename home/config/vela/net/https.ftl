<#-- TObjHttps: 자체 서명 인증서의 서버(-url, 기본 https://127.0.0.1:8443)를 trust-all 로, 멀티파트 응답은 나눠 본다 -->
<#assign url = m1.commandLine.url!"https://127.0.0.1:8443">
<#assign https = m1.statics["com.rentavo.m1vela.ftl.obj.TObjHttps"].newInstance()>
<#assign body = m1.getBytes("order 16")>
get=${https.get(url + "/parts.mp", {}, true)} parts=${https.multiparts?size} texts=${https.texts?keys?join(",")} images=${https.images?keys?join(",")}
note=${https.texts["note.txt"].data?trim} logo=${https.images["logo.jpg"].data?size}
post=${https.post(url + "/", body, 0, body?size, {}, true)}
put=${https.put(url + "/", body, 0, body?size, {}, true)}
update=${https.update(url + "/", body, 0, body?size, {}, true)}
