<#assign ticks = ((m1.session("ticks"))!0) + 1>
<#assign x = m1.session("ticks", ticks)>
<#assign x = m1.shareput("cronTicks", ticks)>
