<#-- 이어지는 스크립트: 앞 스크립트의 greeting 을 받고, EXITCODE 가 프로세스 종료 코드가 된다 -->
${greeting} (from next.ftl)
<#assign EXITCODE = 3>
