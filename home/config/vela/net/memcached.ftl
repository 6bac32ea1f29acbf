<#-- memcached(-host, -port, 기본 127.0.0.1:11211)에 값을 넣고 읽는다 -->
<#assign mc = m1.statics["com.rentavo.m1vela.ftl.obj.TObjFactory"].memcached(m1.commandLine.host!"127.0.0.1", (m1.commandLine.port!"11211")?number)>
set=${mc.set("vela16", 60, "order 16").get()?c}
get=${mc.get("vela16")}
<#assign rc = mc.shutdown()>
