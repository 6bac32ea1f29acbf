<#assign x = m1.shareput("cronTicks", m1.shareget("cronTicks", 0) + 1)>
