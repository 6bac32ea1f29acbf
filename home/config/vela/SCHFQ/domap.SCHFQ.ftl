<#-- 파일큐 레코드(M1_INPUT)를 그대로 큐 레코드(M1_OUTPUT)로 -->
<#assign x = m1.arraycopy(M1_INPUT, 0, M1_OUTPUT, 0, M1_INPUT?size)>
<#assign x = m1.stack("mappedSize", M1_INPUT?size)>
<#assign x = m1.stack("return", 1)>
