<#-- IPC 채널: 채널은 $M1_HOME/ipc/VELA_CH/. qwrite 와 new("queue") 로 쓰고 qRead 로 읽고, 건수와 양쪽의 생존을 본다 -->
<#assign q = "VELA_CH">
touch=${m1.qTouch(q, "r")},${m1.qTouch(q, "w")}
<#assign w = m1.new("queue")>
queue: open=${w.open(q)} write=${w.write(m1.getBytes("via queue"))} touch=${w.touch()} close=${w.close()}
qwrite=${m1.qwrite(q, m1.getBytes("via qwrite"))}
remains=${m1.qRemains(q)}
<#assign bs = m1.new("bytes", 32)>
<#assign n = m1.qRead(q, bs)>
qRead=${m1.getString(bs, 0, n, "UTF-8")}
<#assign n = m1.qRead(q, m1.subbytes(bs, 16, 16))>
qRead=${m1.getString(bs, 16, n, "UTF-8")}
empty=${m1.qRead(q, bs)}
written=${m1.qWrittenCount(q)} read=${m1.qReadCount(q)} remains=${m1.qRemains(q)}
puts of type 0 in 60s=${m1.qPCountFor(q, 0, 60)}
readerAlive=${m1.qIsReaderAliveFor(q, 60)} writerAlive=${m1.qIsWriterAliveFor(q, 60)}
unknown channel=${m1.qRemains("NO_SUCH_CH")}
