package com.galrilio.egyptianseries2.live;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galrilio.egyptianseries2.models.data.LiveModel;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Shared by the live area's tests: waiting for background work, the backend stand-in's record of what it
 * received, and a small media server (the stand-in serves no streams) that answers a playable WAV, or an
 * HLS playlist, DASH MPD or SmoothStreaming manifest by the path, recording each request's path and user agent.
 */
final class LiveTestSupport {
	static final List<String> requests = new CopyOnWriteArrayList<>();
	private static String media;

	/** Idles the main looper, moving on the clock the player's thread runs by, until cond holds. */
	static void waitFor(BooleanSupplier cond, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	static String received() throws Exception {
		try (InputStream in = new URL("http://api.example/stub/received").openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Waits until the backend stand-in has received a request holding part. */
	static void waitReceived(String part) throws InterruptedException {
		waitFor(() -> {
			try {
				return received().contains(part);
			} catch (Exception e) {
				return false;
			}
		}, 10000);
	}

	static String unique() {
		return UUID.randomUUID().toString().substring(0, 8);
	}

	static String live(String type, String id, String url, String topic) {
		return LiveModel.toJson(new LiveModel(type, id, "Channel " + id, url, "Agent-" + id, "", topic, "Topic", "Topic", ""));
	}

	/** The media server's address plus path. */
	static synchronized String media(String path) throws Exception {
		if (media == null) {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 20);
			server.createContext("/", ex -> {
				String p = ex.getRequestURI().getPath();
				requests.add(p + " " + ex.getRequestHeaders().getFirst("User-Agent"));
				String base = "http://127.0.0.1:" + server.getAddress().getPort();
				byte[] body = p.contains("missing") ? new byte[0]
						: p.endsWith(".m3u8") || p.endsWith(".m3u") ? ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\n" + base + "/seg.wav\n#EXT-X-ENDLIST\n").getBytes()
						: p.endsWith(".mpd") ? ("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT10S\"><Period><AdaptationSet mimeType=\"audio/mp4\">"
								+ "<Representation id=\"a\" bandwidth=\"64000\" codecs=\"mp4a.40.2\"><BaseURL>a.mp4</BaseURL><SegmentBase indexRange=\"0-99\"/></Representation></AdaptationSet></Period></MPD>").getBytes()
						: p.endsWith("/Manifest") ? ("<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" TimeScale=\"10000000\" Duration=\"100000000\"><StreamIndex Type=\"audio\" Url=\"q({bitrate})/f({start time})\">"
								+ "<QualityLevel Bitrate=\"64000\" FourCC=\"AACL\" SamplingRate=\"44100\" Channels=\"2\" CodecPrivateData=\"1210\"/><c d=\"100000000\"/></StreamIndex></SmoothStreamingMedia>").getBytes()
						: wav();
				ex.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
			});
			server.start();
			media = "http://127.0.0.1:" + server.getAddress().getPort();
		}
		return media + path;
	}

	/** Ten seconds of 8 kHz 16-bit mono silence. */
	private static byte[] wav() {
		int data = 160000;
		ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
		return b.array();
	}
}
