/*
 * Every request goes to one root handler, which maps the request path onto a classpath resource
 * under /media and answers with its bytes or a 404. The constructor binds, starts the server and
 * only then builds url from the bound port and commits it to the default preferences, so the
 * setting is in place when start returns. Tests that register more contexts on http must do so
 * before the requests they expect, and close stops serving.
 */
package com.mivorio.dev872461.app1010509;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Serves the test resources under media/ on loopback, on a free port, and points the app's
 * media_server_url setting at it. Tests may add their own contexts to {@link #http}.
 */
public final class MediaServer implements Closeable
{
	public final HttpServer http;
	public final String url;

	private MediaServer(Context context) throws IOException
	{
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", exchange -> {
			// A request for /audio/two.wav reads the resource /media/audio/two.wav.
			InputStream in = MediaServer.class.getResourceAsStream("/media" + exchange.getRequestURI().getPath());
			if (in == null) {
				// A length of -1 tells the server that no body follows.
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = in.readAllBytes();
				in.close();
				// Only .xml paths are sent as an RSS feed; every other path is labelled audio/wav,
				// whatever its extension.
				exchange.getResponseHeaders().set("Content-Type",
						exchange.getRequestURI().getPath().endsWith(".xml") ? "application/rss+xml" : "audio/wav");
				// The body is read in full first, so its exact length can go out as a fixed
				// Content-Length.
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		http.start();
		// Binding to port 0 lets the system pick the port, so it is only known after binding.
		url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		// commit writes synchronously, so the setting is stored before start returns.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("media_server_url", url).commit();
	}

	public static MediaServer start(Context context) throws IOException
	{
		return new MediaServer(context);
	}

	@Override
	public void close()
	{
		// A delay of 0 stops at once, without waiting for exchanges still in progress.
		http.stop(0);
	}
}
