<#-- body -> "ECHO <body>" -->
<#assign x = m1.stack("mappedSize", m1.addString(target, "ECHO " + INPUTDATA?string))>
<#assign x = m1.stack("return", 1)>
