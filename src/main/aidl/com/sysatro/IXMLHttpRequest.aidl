package com.sysatro;

/** An XMLHttpRequest run by the widget service. */
interface IXMLHttpRequest {
	void open(String method, String url, int asyncFlag, String username, String passwd);
	void setRequestHeader(String header, String value);
	void send(String content);
	void abort();
	void close();
	int getRequestId();
	int getStatusCode();
	String getResponseText();
	String getResponseHeader(String header);
	String getAllResponseHeaders();
}
