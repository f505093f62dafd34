/*
 * Stand-in for the maker's update server, which can't be had here: a plain HTTP
 * server on this machine that answers new_check_for_updates.php?a=<app id>&v=<version>
 * from a table of apps, one a line: app id, newest version, download link.
 * It answers the link when the asked version is not the newest, "current" when it is,
 * and "fail" for an app it does not hold.
 * Start: java stubs/updateserver/UpdateServer.java <port> [table, by default stubs/updateserver/apps.txt]
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer
{
	public static HttpServer start(int port, String table) throws IOException
	{
		final Map<String, String[]> apps = new HashMap<String, String[]>();
		for (String line : Files.readAllLines(Paths.get(table)))
		{
			String[] app = line.trim().split("\\s+");
			if (app.length == 3)
				apps.put(app[0], app);
		}

		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/app_resources/new_check_for_updates.php", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				Map<String, String> query = new HashMap<String, String>();
				String raw = exchange.getRequestURI().getRawQuery();
				for (String pair : (raw == null ? "" : raw).split("&"))
				{
					String[] kv = pair.split("=", 2);
					if (kv.length == 2)
						query.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
				}

				String[] app = apps.get(query.get("a"));
				String answer = app == null ? "fail" : app[1].equals(query.get("v")) ? "current" : app[2];
				byte[] body = (answer + "\n").getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/updateserver/apps.txt");
		System.out.println("update server on localhost:" + server.getAddress().getPort());
	}
}
