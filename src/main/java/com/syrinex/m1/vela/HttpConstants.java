package com.syrinex.m1.vela;

/**
 * KBVelaWebServer의 HTTP 상태 코드: com.rentavo.m1vela.m1.HttpConstants 와 같다.
 */
public interface HttpConstants extends com.rentavo.m1vela.m1.HttpConstants {
}
