<#include "/MO1588/domonitor.MO1588.ftl">
