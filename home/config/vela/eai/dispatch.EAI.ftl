<#-- EAI 전문: 거래코드(4) + 본문. PING 이면 PONG + 대문자 본문을 돌려준다 -->
<#assign msg = INPUT_MESSAGE?string>
<#if msg?starts_with("PING")>
<#assign out = m1.new("bytes", 64)>
${m1.addString(out, "[PONG" + msg?substring(4)?upper_case + "]")}
${m1.stack("OUTPUT_MESSAGE", out)}${m1.stack("OUTPUT_START", 1)}${m1.stack("OUTPUT_SIZE", msg?length)}
${m1.stack("return", "true")}
</#if>
