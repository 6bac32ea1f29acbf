<#-- PropertiesRedefiner (m1.properties 의 com.rentavo.m1.util.ClassProperties.redefiner): 읽은 설정에 값을 계산해 넣는다.
     PARAM 의 두번째 단어를 인사말로 TSK_HELLO 의 sessions 를 만든다. PropertiesRedefiner 의 main 으로 돌 때만 결과를 찍는다 -->
<#assign sessions = "greeting:" + PARAM?keep_after(" ") + " (" + .now?string("yyyyMMddHHmmss") + ")">
<#assign x = PROPERTIES.setProperty("com.rentavo.m1vela.m1.VelaTask[TSK_HELLO].sessions", sessions)!>
<#if (m1.sysprops["sun.java.command"]!"")?starts_with("com.rentavo.m1vela.m1.PropertiesRedefiner")>
	<#assign x = m1.print(PATH + ": com.rentavo.m1vela.m1.VelaTask[TSK_HELLO].sessions=" + sessions + "\n")>
</#if>
