<#-- VelaFileQTaskEx: 한 번에 읽은 건들(RECEIVED_LIST)을 "<건수>:<건1>|<건2>..." 한 건으로 XC_BATCH_OUT 에 -->
<#assign texts = []>
<#list RECEIVED_LIST as r><#assign texts = texts + [r?string?trim]></#list>
<#assign x = m1.new("fileq").write1("XC_BATCH_OUT", 1, m1.getBytes(RECEIVED_LIST?size + ":" + texts?join("|")))>
