<#-- 폴러 견본 파일을 $M1_HOME/batch/samples 에 만들고, VelaBatchFileTask.openFile/closeFile 로 읽어 보인다 -->
<#assign dir = m1.sysenv.M1_HOME + "/batch/samples/">
<#assign x = m1.saveText("first\nsecond\nthird\n", dir + "lines.txt") x = m1.saveText("0001KIM 0002LEE 0003PARK", dir + "records.bin")>
<#assign x = m1.saveText("move=1\n", dir + "move1.txt") x = m1.saveText("move=2\n", dir + "move2.txt")>
<#assign x = m1.saveText("kim,100\nlee,200\n", dir + "sum.csv") x = m1.saveText("kim,100\nlee,abc\n", dir + "bad.csv")>
<#assign x = m1.saveText("later\n", dir + "hold.txt") x = m1.saveText("", dir + "empty.txt")>
<#macro fill wb><#assign sheet = wb.createSheet("rows")>
	<#list [["name", "amount"], ["kim", 100], ["lee", 200]] as r><#assign row = sheet.createRow(r?index)>
		<#list r as v><#assign x = row.createCell(v?index).setCellValue(v)></#list>
	</#list>
</#macro>
<#assign xls = m1.new("java:org.apache.poi.hssf.usermodel.HSSFWorkbook") xlsx = m1.new("java:com.rentavo.m1vela.csv.M1XSSFWorkbook")>
<@fill xls/><#assign x = xls.write(m1.new("java:java.io.File", dir + "rows.xls"))>
<@fill xlsx/><#assign x = m1.saveBytes(xlsx.toBytes(), dir + "rows.xlsx")>
<#assign task = m1.statics["com.rentavo.m1vela.csv.VelaBatchFileTask"]>
<#list [["lines.txt", {}], ["records.bin", {"binary": true, "lineBytes": 8}], ["rows.xls", {}], ["rows.xlsx", {"columnDelimiter": ","}]] as f>
	<#assign rows = task.openFile(f[1], dir + f[0])>
${f[0]}:<#list rows as row> [${row}]</#list>
	<#assign x = task.closeFile(rows)>
</#list>
