<#-- 파일큐 쓰기: write1 은 한 건, writeN 은 한 트랜잭션으로 여러 건. 큐는 $M1_HOME/fileq/VELA_FQ/ -->
<#assign q = "VELA_FQ">
<#assign fq = m1.new("fileq")>
write1=${fq.write1(q, 1, m1.getBytes("first"))},${fq.write1(q, 2, m1.getBytes("second!"), 0, 6, "false")}
writeN=${fq.writeN(q, [3, 4, 5], [m1.getBytes("batch-a"), m1.getBytes("batch-b"), m1.getBytes("batch-c")])}
count=${fq.count(q)}
