<#include "/DBPOLL/domap.DBPOLL.ftl">
