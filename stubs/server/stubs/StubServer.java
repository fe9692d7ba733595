/*
 * Stand-in for every remote server the project's code talks to (ad configuration, listing search,
 * geo lookup, tracking, images and the like). It is not any of those services: it answers on
 * 127.0.0.1 from data files and records each request it gets.
 *
 * A request for http://<host><path> is answered with the file stubs/data/<host><path>; when that
 * file is missing, with stubs/data/<host>/_any if there is one; else 404. A file "<name>.headers"
 * beside an answer holds extra response lines "Name: value". The code's fixed hosts reach this
 * server through the http.proxyHost / http.proxyPort settings of the run, set by startAsProxy().
 *
 * Alone: java stubs/server/stubs/StubServer.java [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class StubServer
{
	private static final List<String> REQUESTS = new ArrayList<>();
	private static HttpServer sServer;
	private static File sRoot = new File("stubs/data");

	public static void main(String[] args) throws IOException
	{
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
		System.out.println("stub server on 127.0.0.1:" + sServer.getAddress().getPort());
	}

	/** Starts the server (once) and points the JDK's HTTP proxy settings at it. Returns its port. */
	public static synchronized int startAsProxy() throws IOException
	{
		if (sServer == null)
			start(0);
		String port = String.valueOf(sServer.getAddress().getPort());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		return sServer.getAddress().getPort();
	}

	private static void start(int port) throws IOException
	{
		sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		sServer.createContext("/", StubServer::answer);
		sServer.start();
	}

	/** The requests received so far, each as "METHOD host/path?query", oldest first. */
	public static synchronized List<String> requests()
	{
		return new ArrayList<>(REQUESTS);
	}

	private static void answer(HttpExchange exchange) throws IOException
	{
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null)
			host = "localhost";
		host = host.replaceFirst(":\\d+$", "");
		String path = exchange.getRequestURI().getRawPath();
		String query = exchange.getRequestURI().getRawQuery();
		byte[] body = exchange.getRequestBody().readAllBytes();
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		String line = exchange.getRequestMethod() + " " + host + path + (query == null ? "" : "?" + query)
				+ (body.length > 0 ? " " + new String(body, StandardCharsets.UTF_8) : "")
				+ (cookie != null ? " [Cookie: " + cookie + "]" : "");
		synchronized (StubServer.class)
		{
			REQUESTS.add(line);
		}
		System.out.println("[stub] " + line);

		File file = new File(sRoot, host + path);
		if (!file.isFile() || !file.getCanonicalPath().startsWith(sRoot.getCanonicalPath()))
			file = new File(sRoot, host + "/_any");
		if (!file.isFile())
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		File headers = new File(file.getPath() + ".headers");
		if (headers.isFile())
			for (String header : Files.readAllLines(headers.toPath()))
				if (header.contains(":"))
					exchange.getResponseHeaders().add(header.substring(0, header.indexOf(':')).trim(),
							header.substring(header.indexOf(':') + 1).trim());
		if (!exchange.getResponseHeaders().containsKey("Content-Type"))
			exchange.getResponseHeaders().add("Content-Type", contentType(file.getName()));
		byte[] data = Files.readAllBytes(file.toPath());
		exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(data);
		}
	}

	private static String contentType(String name)
	{
		if (name.endsWith(".json"))
			return "application/json";
		if (name.endsWith(".html"))
			return "text/html";
		if (name.endsWith(".xml") || name.endsWith(".plist"))
			return "text/xml";
		if (name.endsWith(".png"))
			return "image/png";
		if (name.endsWith(".txt"))
			return "text/plain";
		return "application/octet-stream";
	}
}
