<#-- several contexts: /ack answered by OPENHTTP's domap, /echo by domap.OPENHTTP2.ftl -->
<#assign x = m1.session("contexts", "/ack:OPENHTTP,/echo:OPENHTTP2")>
