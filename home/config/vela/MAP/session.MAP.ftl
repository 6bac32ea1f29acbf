<#-- 라우터 매퍼 MAP 세션: 전문 정의를 읽는다 -->
<#assign rc = m1.loadffdef(m1.sysenv.M1_HOME + "/config/ffd/xcn.ffd")>
