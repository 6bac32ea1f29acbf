<#-- hold 로 시작하는 파일은 받지 않는다 -->
<#assign x = m1.stack("return", !TARGET_FILE.name?starts_with("hold"))>
