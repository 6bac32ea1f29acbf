<#-- DB 캐시: dbcache 는 $M1_HOME/dbcache/dbcache.properties (DB 에서 채운 <이름>.<키>.<컬럼>), dbcacheEx 는 이름마다 한 파일 -->
dbcache=${m1.dbcache("code.A.NAME", "none")},${m1.dbcache("code.Z.NAME", "none")} bean=${m1.dbcache()["code.B.NAME"]}
storeDBCacheEx=${m1.storeDBCacheEx("codes", "select code, name from codes order by code")},${m1.storeDBCacheEx("codesJson", {"A": {"name": "alpha", "n": 1}}, "json")}
dbcacheEx=${m1.dbcacheEx("codes", "B", "none")},${m1.dbcacheEx("codes", "Z", "none")},${m1.dbcacheEx("codes").A},${m1.dbcacheEx().getProperty("codes", "A")}
json=${m1.dbcacheEx("codesJson", "A", {}).name},${m1.dbcacheEx("codesJson").A.n}
sysvar2message=${m1.sysvar2message(r"${#A}+${#B}", {}, {"dbCacheVars": "codes.$$"})}
