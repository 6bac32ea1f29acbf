<#-- 스크립트 실행: Vela 가 m1, PROMPT 를 준다. 여기서 만든 변수는 다음 스크립트로 넘어간다 -->
<#assign greeting = "hello, " + (m1.commandLine.name!"vela")>
${greeting}
M1_HOME=${m1.sysenv.M1_HOME}
java=${m1.sysprops["java.specification.version"]}
