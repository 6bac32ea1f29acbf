<#-- XCENTER/feed.ftl 이 준 일의 결과: 파일큐마다 레코드를 읽어(지우며) 찍는다 -->
<#assign fq = m1.new("fileq") bs = m1.new("bytes", 4096)>
<#list ["XC_COPY1", "XC_COPY2", "XC_BATCH_OUT", "XC_ROUTE_A", "XC_ROUTE_B", "XC_ACK"] as q>
<#assign rc = fq.open(q) n = fq.read(bs)>
${q}:<#list 1..1000 as i><#if (n <= 0)><#break></#if> [${m1.getString(bs, 0, n, "UTF-8")?trim?replace("\\s+", " ", "r")}]<#assign n = fq.readNext(bs)></#list>
<#assign rc = fq.readCommit()>
</#list>
