package com.evvato.library;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import mobi.evvato.voice.App;
import mobi.evvato.voice.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;

/**
 * Client of the messenger server: JSON posts to "/api/&lt;op&gt;" at the address of the "server_url"
 * setting (preferences "server", which a logout does not clear), answered {ok, error, result, packets}, and the long poll ("comet") that hands every
 * packet to the PacketListener.
 */
public class ChatFacade {
	private static IP ip;

	private final String udid;
	private final PacketListener listener;
	private final Object pollLock = new Object();
	private volatile int cometGen;
	private volatile boolean cometOn;
	private long ack;

	public interface CheckListener {
		public void onCheck(boolean rez);

		public void onError(Exception e, String req);
	}

	public interface SendMsgListener {
		public void onSuccess(String msg, long id);

		public void onError(Exception ex, String text);
	}

	public interface SipLoginListener {
		public void onSuccess(String[] logins);

		public void onError(Exception e, String message);
	}

	public interface PacketListener {
		public void onPacket(JSONObject jo);

		public void onConnection(boolean up);
	}

	public ChatFacade(String udid, PacketListener listener) {
		this.udid = udid;
		this.listener = listener;
	}

	public String getUdid() {
		return udid;
	}

	/**
	 * A new IP object whenever the setting changes, so a new address starts without the old one's
	 * back-off.
	 */
	private static synchronized IP ip() {
		App app = App.getInstance();
		String url = app.getSharedPreferences("server", Context.MODE_PRIVATE).getString("server_url",
				app.getString(R.string.default_server_url));
		if (ip == null || !url.equals(ip.getIp())) {
			ip = new IP(url);
		}
		return ip;
	}

	/**
	 * Posts the request on the calling thread. After a connection error the address is not tried
	 * for 20 seconds, as IP says.
	 */
	private static void send(SenderRequest sr) {
		IP server = ip();
		if (!server.isAlive()) {
			sr.error(new IOException("server unavailable: " + server.getIp()));
			return;
		}
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(server.getIp() + sr.getRequestURL()).openConnection();
			c.setConnectTimeout(15000);
			c.setReadTimeout(30000);
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", sr.getPostData() != null ? "application/json" : "application/octet-stream");
			copy(sr.getPostData() != null ? new ByteArrayInputStream(sr.getPostData().toString().getBytes("UTF-8")) : sr.getData(), c.getOutputStream());
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			copy(c.getInputStream(), bo);
			sr.response(new JSONObject(bo.toString("UTF-8")));
		} catch (IOException e) {
			server.setErr();
			sr.error(e);
		} catch (JSONException e) {
			sr.error(e);
		} finally {
			if (c != null) {
				c.disconnect();
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		out.close();
	}

	/**
	 * Blocks until answered. The answer's packets go to the listener first; a refusal is thrown.
	 * reqId (may be null) lets the server drop a repeated request.
	 */
	public JSONObject call(String op, JSONObject body, String reqId) throws Exception {
		body.put("udid", udid).put("token", App.authToken);
		Answer a = new Answer();
		SenderRequest sr = reqId == null ? new SenderRequest("/api/" + op, body, a) : new SenderRequest("/api/" + op, body, reqId, a);
		body.put("reqId", sr.getId());
		send(sr);
		return answer(op, a.get());
	}

	public JSONObject call(String op, JSONObject body) throws Exception {
		return call(op, body, null);
	}

	/**
	 * Sends the stream as the body; the result holds url and preview.
	 */
	public JSONObject upload(InputStream data, String name, String type) throws Exception {
		Answer a = new Answer();
		send(new SenderRequest("/upload?name=" + URLEncoder.encode(name, "UTF-8") + "&type=" + URLEncoder.encode(type, "UTF-8")
				+ "&udid=" + udid + "&token=" + App.authToken, data, a));
		return answer("upload", a.get());
	}

	/**
	 * Keeps what a request sent on the calling thread got: the answer, or the error to throw.
	 */
	private static class Answer implements SenderRequest.HttpDataListener {
		private Object r;

		public void onResponse(JSONObject jo) {
			r = jo;
		}

		public void onError(Exception e) {
			r = e;
		}

		JSONObject get() throws Exception {
			if (r instanceof Exception) {
				throw (Exception) r;
			}
			return (JSONObject) r;
		}
	}

	private JSONObject answer(String op, JSONObject jo) throws Exception {
		JSONArray p = jo.optJSONArray("packets");
		for (int i = 0; p != null && i < p.length(); i++) {
			listener.onPacket(p.getJSONObject(i));
		}
		if (!jo.optBoolean("ok")) {
			throw new Exception(op + ": " + jo.optString("error"));
		}
		return jo.optJSONObject("result");
	}

	/**
	 * Runs off the calling thread; the listener hears the answer or the error.
	 */
	public void send(final String op, final JSONObject body, final SendMsgListener l) {
		App.tm.exec(new Runnable() {
			public void run() {
				try {
					JSONObject r = call(op, body);
					l.onSuccess(r.toString(), r.optLong("created"));
				} catch (Exception e) {
					l.onError(e, op);
				}
			}
		});
	}

	public void getSipLogin(final SipLoginListener l) {
		App.tm.exec(new Runnable() {
			public void run() {
				try {
					JSONArray a = call("getSipLogin", new JSONObject()).getJSONArray("logins");
					String[] logins = new String[a.length()];
					for (int i = 0; i < logins.length; i++) {
						logins[i] = a.getString(i);
					}
					l.onSuccess(logins);
				} catch (Exception e) {
					l.onError(e, "getSipLogin");
				}
			}
		});
	}

	/**
	 * Asks, without blocking the caller, whether the server holds packets for this device.
	 */
	public static void checkNewMessages(final String udid, final CheckListener l) {
		App.tm.exec(new Runnable() {
			public void run() {
				try {
					Answer a = new Answer();
					send(new SenderRequest("/api/check", new JSONObject().put("udid", udid), a));
					l.onCheck(a.get().getJSONObject("result").optBoolean("has"));
				} catch (Exception e) {
					l.onError(e, "check");
				}
			}
		});
	}

	/**
	 * One loop at a time: a restart waits for the running poll, which the server answers within
	 * 20 seconds.
	 */
	public synchronized void startComet() {
		if (cometOn) {
			return;
		}
		cometOn = true;
		final int gen = ++cometGen;
		App.tm.exec(new Runnable() {
			public void run() {
				Thread.currentThread().setName("comet");
				boolean up = false;
				while (gen == cometGen) {
					synchronized (pollLock) {
						if (gen != cometGen) {
							return;
						}
						try {
							// The first poll, and the first after a failure, is answered at once.
							ack = call("poll", new JSONObject().put("ack", ack).put("hold", up)).optLong("seq", ack);
							up = true;
						} catch (Exception e) {
							up = false;
						}
					}
					listener.onConnection(up);
					// After a failed poll: a second's pause, or until the address's back-off ends.
					while (!up && gen == cometGen) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							return;
						}
						if (ip().isAlive()) {
							break;
						}
					}
				}
			}
		});
	}

	public synchronized void stopComet() {
		cometOn = false;
		cometGen++;
	}
}
