<#-- ACK/RSLT = 헤더 100 + MSG_FWXRESULT 본문(이통사 결과코드 22) -->
<#function f off len><#return m1.getString(qmapped, off, len, "UTF-8")?trim></#function>
<#assign x = m1.stack("values", {"task": TASKNAME, "seq": f(0, 20), "fcode": f(40, 6), "telco": f(122, 10)})>
