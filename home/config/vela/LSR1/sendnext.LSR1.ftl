<#-- VelaListenTaskWithSend: 접속마다 한번 PUSH 전문을 보내고, 이후 1초씩 쉰다 -->
<#if m1.session("pushed")??>
<#assign x = m1.stack("sleepNext", 1000)>
<#assign x = m1.stack("return", false)>
<#else>
<#assign x = m1.session("pushed", true)>
<#assign x = send(m1.getBytes("00000004PUSH"))>
<#assign x = m1.stack("return", true)>
</#if>
