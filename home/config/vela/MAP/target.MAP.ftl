<#-- 타겟별 변환: 계약(68)을 타겟 이름으로, 메시지 구분(206)을 타겟 이름 둘째 글자로 -->
<#assign rc = m1.stack("NEW_MAPPED_CONTRACT", TARGET_NAME) + m1.stack("NEW_MAPPED_MSGDST", TARGET_NAME?substring(1, 2))>
