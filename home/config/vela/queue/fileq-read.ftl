<#-- 파일큐 읽기: read/readNext 가 트랜잭션을 열고, readRollback 하면 레코드가 돌아오고, readCommit 하면 지워진다 -->
<#assign q = "VELA_FQ">
<#assign fq = m1.new("fileq")>
<#assign bs = m1.new("bytes", 32)>
<#assign rc = fq.open(q)>
<#assign n = fq.read(bs)>
first=${m1.getString(bs, 0, n, "UTF-8")}
<#assign n = fq.readNext(bs)>
next=${m1.getString(bs, 0, n, "UTF-8")}
rollback=${fq.readRollback()} count=${fq.count(q)}
<#assign n = fq.read(bs)>
<#list 1..1000 as i><#if (n <= 0)><#break></#if>read=${m1.getString(bs, 0, n, "UTF-8")}
<#assign n = fq.readNext(bs)></#list>
commit=${fq.readCommit()} count=${fq.count(q)}
empty=${fq.read(bs)}
