package com.syrinex.m1.vela;

import java.util.Map;

/**
 * KBVelaWebServer 의 요청 처리 스레드: com.rentavo.m1vela.m1.Worker 와 같고 이 서버의 설정을 쓴다.
 * (세션 만료 없음, allowSpecificDirectory 없음)
 */
class Worker extends com.rentavo.m1vela.m1.Worker {

	@Override
	protected void bind() {
		pool = KBVelaWebServer.threads;
		cfg = KBVelaWebServer.cfg;
		sessions = KBVelaWebServer.sessions;
		root = KBVelaWebServer.root;
		uploaddir = KBVelaWebServer.uploaddir;
		props = KBVelaWebServer.props;
		clientPatterns = KBVelaWebServer.clientPatterns;
		timeout = KBVelaWebServer.timeout;
		workers = KBVelaWebServer.workers;
		sessionsMax = KBVelaWebServer.sessionsMax;
	}

	@Override
	protected String urlmap(Map<String, String> restparam, String path) {
		return KBVelaWebServer.urlmap(restparam, path);
	}
}
