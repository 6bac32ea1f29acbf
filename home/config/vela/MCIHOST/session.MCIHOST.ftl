<#-- VelaXCenter MCIHOST: VelaMCITask MCI1 만 올리는 프로세스 -->
<#assign x = m1.stack("return", true)>
