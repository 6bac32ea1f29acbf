<#-- VelaXCenter BATCHX: 태스크는 m1.properties 의 TaskManager[BATCHX].tasks (배치 파일 폴러 BATCH) -->
<#assign x = m1.log("batch folder " + m1.sysenv.M1_HOME + "/batch", "info")>
