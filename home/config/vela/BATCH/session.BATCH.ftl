<#-- 배치 파일 폴러 BATCH: 입력 폴더 $M1_HOME/batch/in (process/done/error/undone 은 그 아래), 파일 이름별 핸들러 -->
<#assign x = m1.session("file_input_dir", m1.sysenv.M1_HOME + "/batch/in") x = m1.new("javafile", m1.session("file_input_dir")).mkdirs>
<#assign x = m1.session("handlers", [
	{"name": "text", "matches": ".*\\.txt", "handler": "lines.ftl", "encoding": "UTF-8"},
	{"name": "record", "matches": ".*\\.bin", "handler": "lines.ftl", "binary": true, "lineBytes": 8},
	{"name": "excel", "matches": ".*\\.xlsx?", "handler": "lines.ftl", "columnDelimiter": ","},
	{"name": "amount", "matches": ".*\\.csv", "handler": "amounts.ftl"}
])>
