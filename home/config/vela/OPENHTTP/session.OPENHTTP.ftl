<#assign x = m1.session("defaultPath", "/")>
