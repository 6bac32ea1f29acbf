package com.rentavo.m1vela.m1;

/**
 * xweb 서버(Worker)가 쓰는 HTTP 상태 코드
 */
public interface HttpConstants {
	public static final int HTTP_OK = 200;
	public static final int HTTP_BAD_REQUEST = 400;
	public static final int HTTP_FORBIDDEN = 403;
	public static final int HTTP_NOT_FOUND = 404;
	public static final int HTTP_BAD_METHOD = 405;
	public static final int HTTP_ENTITY_TOO_LARGE = 413;
	public static final int HTTP_SERVER_ERROR = 500;
}
