<#-- 길이와 송신 시스템을 꺼내 로그에 남긴다 -->
<#assign x = m1.log("EAI_LSNR301 수신: 길이=" + received?substring(0, 8)?number?c + " 송신=" + received?substring(17, 25)?trim, "info")>
<#assign x = m1.stack("return", 0)>
