<#-- 해쉬와 목록 -->
<#assign h = m1.new("hash")>
<#assign rc = m1.put(h, "b", 2) + m1.put(h, "a", 1) + m1.put(h, "x.y", "deep", "true") + m1.remove(h, "b")>
put=${m1.toJsonString(h)}
<#assign arr = m1.parseJsonValue("[1]")>
arrayAdd=${m1.arrayAdd(arr, 2)}
<#assign target = m1.parseJsonValue('{"a":"", "c":"old"}', true)>
hashJoin=${m1.toJsonString(m1.hashJoin(target, {"c": "new", "d": "skip"}))}
hashMerge=${m1.toJsonString(m1.hashMerge({"a": 1, "b": 1}, {"b": 2}))}
hashNullCheck=${m1.hashNullCheck(h, "x/y")?c},${m1.hashNullCheck(h, "x/z")?c}
orderedKeys=${m1.orderedKeys({"b": 1, "c": 1, "a": 1})?join(",")}
