<#function f off len><#return m1.getString(qsource, off, len, "UTF-8")?trim></#function>
<#assign x = m1.stack("values", {"task": TASKNAME, "seq": f(0, 20), "fcode": f(40, 6), "telco": (f(40, 6) == "F_REQ")?then("", f(122, 10))})>
