<#-- 하위 템플릿: 템플릿 경로는 m1.template_root 기준 -->
configTemplateDir=${m1.configTemplateDir(m1.template_root)}
loadTemplate=${m1.loadTemplate("sub", "sample/sub.ftl")}
transform=${m1.transform({"who": "transform"}, "sample/sub.ftl")?trim}
transformEx=${m1.transformEx("sample/sub.ftl", {"dataModel": {"who": "transformEx"}})?trim}
runFTLString=${m1.runFTLString("inline", {"who": "runFTLString"}, r"hi ${input.who}")}
<#assign tpl = m1.new("template", "sample/sub.ftl")>
template.process=${tpl.process({"who": "template"})}
