<#-- 라우터 결과 보기: IPC 채널 VSM01, AGS01 과 파일큐 VLM01, XCN_LOG 의 레코드를 읽어(소비) 머리 부분을 보인다:
     일련번호, 오류코드(62), 계약(68), 메시지 구분(206), 발신번호(136), 문구(268) -->
<#macro show name bs size><#if (size > 0)>${name}: ${m1.getStringEx(bs, 0, 20, "UTF-8")} err=${m1.getStringEx(bs, 62, 2, "UTF-8")} contract=${m1.getStringEx(bs, 68, 10, "UTF-8")?trim} dst=${m1.getStringEx(bs, 206, 1, "UTF-8")} snd=${m1.getStringEx(bs, 136, 16, "UTF-8")?trim} size=${size?c} ${m1.getStringEx(bs, 268, 162, "UTF-8")?trim}
</#if></#macro>
<#assign bs = m1.new("bytes", 8192)>
<#list ["VSM01", "AGS01"] as ch>
<#list 1..20 as i><#assign n = m1.qRead(ch, bs)><#if (n <= 0)><#break></#if><@show ch bs n/></#list>
</#list>
<#assign fq = m1.new("fileq")>
<#list ["VLM01", "XCN_LOG"] as name>
<#assign rc = fq.open(name)>
<#list 1..20 as i><#assign n = fq.read(bs)><#if (n <= 0)><#break></#if><@show name bs n/><#assign rc = fq.readCommit()></#list>
</#list>
