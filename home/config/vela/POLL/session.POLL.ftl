<#-- VelaXCenter POLL: DB 폴링 작업(TaskManager[POLL].tasks)만 띄우는 프로세스. DB 캐시(xcenter.dbcache) 설정은 없다 -->
<#assign x = m1.stack("return", true)>
