<#-- 팩스 본문 하위 템플릿: input 은 호출한 스크립트의 데이터, faxZoom/faxMoveX/faxMoveY/faxHeader 는 렌더링 설정 -->
<#assign rc = m1.stack("faxZoom", 2) + m1.stack("faxMoveX", 0) + m1.stack("faxMoveY", 0) + m1.stack("faxHeader", "ORDER FAX {0}")>
<html><body><h1>ORDER ${input.no}</h1><p>to ${input.name}</p><ul><#list input.items as i><li>${i}</li></#list></ul></body></html>
