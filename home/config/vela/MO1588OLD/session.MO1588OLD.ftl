<#include "/MO1588/session.MO1588.ftl">
