/*
 * Holds shared settings for the API classes: the two service base addresses, the RPC method
 * prefixes joined to entity names such as .chat, the HTTP timeouts, a date pattern and the numeric
 * error codes compared against task and response codes.
 */
package com.seldalor.api;

public class APIConstants {

	public static final String BASE_URL = "https://api.service.example/rest/0.2/";
	public static final String BASE_RPC_URL = "https://api.service.example/jsonrpc/0.2/";
	
	// JSON-RPC method prefixes
	public static final String RPC_CREATE = "crear";
	public static final String RPC_READ = "leer";
	public static final String RPC_UPDATE = "modificar";
	public static final String RPC_DELETE = "borrar";
	
	// Http Constants
	public static final int HTTP_SOCKET_TIMEOUT = 10000;
	public static final int HTTP_CONNECTION_TIMEOUT = 3000;

	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * The values 400 to 405 and 500 match standard HTTP status codes, while 409 and 410 reuse HTTP
	 * codes under names of their own.
	 */
	public static final int BAD_REQUEST_ERROR = 400;
	public static final int UNAUTHORIZED_ERROR = 401;
	public static final int FORBIDDEN_ERROR = 403;
	public static final int NOT_FOUND_ERROR = 404;
	public static final int NOT_METHOD_ERROR = 405;
	public static final int RESTORE_ERROR = 500; 
	public static final int UNKNOWN_DEVICE = 409;
	public static final int USER_NOT_EXIST = 410;
	
	/**
	 * Limit on session refreshes for one request, counted across its retries.
	 */
	public static final int MAX_SESSION_RETRIES = 3;
}
