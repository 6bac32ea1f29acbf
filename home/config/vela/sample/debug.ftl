<#-- 로그와 디버깅: -Dm1.runtime.dump=true 면 dumpVars, -Dm1.ftl.debugger=console 이면 bp 에서 멈추고 입력을 받는다 -->
<#assign msg = "debug sample">
log=${m1.log(msg, "info")}
print=${m1.print("print:", msg)}
typeOf=${m1.typeOf(msg)}
stack=${m1.FTLInstructionStack()}
dumpVars=${m1.dumpVars()}
bp=[${m1.bp("here")}]
