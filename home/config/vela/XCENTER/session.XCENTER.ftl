<#-- VelaXCenter 세션: xcenter.dbcache = {이름: SQL 또는 {"sql": SQL, "db": 데이터 소스}}. 10초마다 결과가 바뀌었으면
     $M1_HOME/dbcache/dbcache.properties 에 <이름>.<첫 컬럼 값>.<컬럼>=값 으로 쓴다 -->
<#assign x = m1.session("xcenter.dbcache", {"xc": "select code, name from xc_code order by code"})>
