<#-- 처리하지 못한 전문: ERR + 거래코드 -->
<#assign out = m1.new("bytes", 16)>
${m1.addString(out, "ERR" + INPUT_MESSAGE?string?substring(0, 4)?replace("\x0000", "0"))}
${m1.stack("OUTPUT_MESSAGE", out)}
${m1.log("EAI 오류 응답 " + m1.getString(out)?trim, "info")}
