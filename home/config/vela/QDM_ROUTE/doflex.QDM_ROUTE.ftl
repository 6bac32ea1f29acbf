<#-- VelaQDMTask: "A" 로 시작하는 건은 XC_ROUTE_A, 나머지는 XC_ROUTE_B 로 -->
<#assign x = m1.stack("selectedTarget", qsource?string?starts_with("A")?then("XC_ROUTE_A", "XC_ROUTE_B"))>
