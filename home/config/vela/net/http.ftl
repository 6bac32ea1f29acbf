<#-- TObjHttp 와 sendhttpjson: 상대 서버는 -url (기본 http://127.0.0.1:8000) -->
<#assign url = m1.commandLine.url!"http://127.0.0.1:8000">
<#assign http = m1.statics["com.rentavo.m1vela.ftl.obj.TObjHttp"].newInstance()>
<#assign body = m1.getBytes("order 16")>
get=${http.get(url + "/", {"X-Vela": "16", "time-out": "5000"})} bytes=${http.responseData?size} type=${http.responseHeader["Content-type"][0]}
post=${http.post(url + "/", body, 0, body?size, {"Content-Type": "text/plain"})}
put=${http.put(url + "/", body, 0, body?size)}
update=${http.update(url + "/", body, 0, body?size)}
missing=${http.get(url + "/no-such-file")}
badUrl=${http.get("nowhere://x")}
<#assign r = m1.sendhttpjson(url + "/", {"order": 16})>
sendhttpjson=${r.status}<#if r.json??> json=${m1.toJsonString(r.json)}</#if>
