<#-- 범위별 상태와 중복 검사: stack("return") 은 호스트에 돌려주는 값 -->
<#assign rc = m1.session("user", "kim") + m1.stack("return", 4) + m1.process("count", 1) + m1.shareput("shared", "v1")>
session=${m1.session("user")} stack=${m1.stack("return")} process=${m1.process("count")} share=${m1.shareget("shared")}
<#assign rc = m1.shareremove("shared")>
shareremove=${m1.shareget("shared", "none")}
isDup=${m1.isDup("state-key")?c},${m1.isDup("state-key")?c}
<#-- isASDup 은 -Dm1.activeshare 로 켠 클러스터 중복검사 -->
<#if m1.sysprops["m1.activeshare"]??><#assign key = m1.uuid()>isASDup=${m1.isASDup(key)?c},${m1.isASDup(key)?c}<#else>isASDup=off</#if>
