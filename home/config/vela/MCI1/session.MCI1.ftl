<#-- 전문: 8자리 길이(본문 길이) + 본문 -->
<#assign x = m1.session("szHeader", 8)>
<#assign x = m1.session("posLengthStart", 0)>
<#assign x = m1.session("szLength", 8)>
