<#-- VelaLight: 출력은 버리고 PRINT 로만 찍는다 -->
<#assign props = M1PROPS(SYSENV("M1_HOME") + "/config/m1.properties")>
${PRINT("VelaLight M1_HOME=" + SYSENV("M1_HOME") + " m1.properties loaded=" + (props??)?c + "\n")}
