package com.rentavo.m1vela.ftl;

// parseByEx(text, 정규식 [, [이름들]]) : parseBy 와 같고 구분자가 정규식
class MethodParseByEx extends MethodParseBy {
	MethodParseByEx() {
		regex = true;
	}
}
