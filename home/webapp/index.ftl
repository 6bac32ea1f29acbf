<#assign visits = ((m1.session("visits"))!0) + 1>
<#assign x = m1.session("visits", visits)>
<html><body>
<p>hello ${request.name!"guest"}</p>
<p>visits ${visits}</p>
<p>cron ticks ${m1.shareget("cronTicks", 0)}</p>
</body></html>
