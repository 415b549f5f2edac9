package com.teltario.ctc.speech;

import com.teltario.ctc.speech.grammar.WordSlot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * The one client of the speech engine: a TCP connection to the host and port in the system
 * properties speechtk.host (default localhost) and speechtk.port. Requests are written in order on
 * a sender thread, so no caller touches the network; a reader thread cuts the replies at </Pkt>
 * and hands each one to every registered listener.
 */
public class SpeechTK {

	public interface ResponseListener {
		void onResponse(SpeechPacket packet);
	}

	private static SpeechTK _instance;

	private final List<ResponseListener> _listeners = new CopyOnWriteArrayList<ResponseListener>();
	private final Semaphore _semaphore = new Semaphore(0);
	private final ExecutorService _sender = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "SpeechTK-sender");
		thread.setDaemon(true);
		return thread;
	});
	private OutputStream _out;

	public static synchronized SpeechTK getInstance() {
		if(_instance == null)
			_instance = new SpeechTK();
		return _instance;
	}

	private SpeechTK() {
		// The connection is made first on the sender thread, before any request it sends.
		_sender.execute(this::connect);
	}

	private void connect() {
		try {
			String host = System.getProperty("speechtk.host", "localhost");
			Socket socket = new Socket(host, Integer.parseInt(System.getProperty("speechtk.port")));
			_out = socket.getOutputStream();
			final InputStream in = socket.getInputStream();
			Thread reader = new Thread(() -> readPackets(in), "SpeechTK-reader");
			reader.setDaemon(true);
			reader.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readPackets(InputStream in) {
		ByteArrayOutputStream pending = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			int count;
			while((count = in.read(buffer)) > 0) {
				pending.write(buffer, 0, count);
				byte[] bytes = pending.toByteArray();
				// ISO-8859-1 maps each byte to one char, so string offsets are byte offsets.
				String text = new String(bytes, StandardCharsets.ISO_8859_1);
				int start = 0;
				int end;
				while((end = text.indexOf("</Pkt>", start)) >= 0) {
					end += "</Pkt>".length();
					dispatch(SpeechPacket.createSpeechPacket(Arrays.copyOfRange(bytes, start, end), end - start));
					start = end;
				}
				pending.reset();
				pending.write(bytes, start, bytes.length - start);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void dispatch(SpeechPacket packet) {
		// Each listener skips the apps it does not handle; one that fails does not stop the others.
		for(ResponseListener listener : _listeners) {
			try {
				listener.onResponse(packet);
			}
			catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds one more listener; every packet reaches all of them.
	 */
	public void setResponseListener(ResponseListener listener) {
		_listeners.add(listener);
	}

	public void sendPacket(String packet) {
		sendPkt(packet.getBytes());
	}

	public void sendPkt(final byte[] bytes) {
		_sender.execute(() -> {
			try {
				_out.write(bytes);
				_out.flush();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	public static byte[] unicode2big5(String text) {
		return text.getBytes(Charset.forName("BIG5"));
	}

	/**
	 * The engine's working directory, shared by both sides, ending in '/'.
	 */
	public String getWorkingDirectory() {
		String dir = System.getProperty("speechtk.dir");
		return dir.endsWith("/") ? dir : dir + "/";
	}

	/**
	 * Blocks until nnotify() is called, also when nnotify() came first.
	 */
	public void wwait() {
		_semaphore.acquireUninterruptibly();
	}

	public void nnotify() {
		_semaphore.release();
	}

	public void listGrammar() {
		request("ASR", "ListScenarios", "");
	}

	public void updateGrammar(WordSlot wordSlot) {
		request("ASR", "UpgradeGram", param("WordSlot", wordSlot.toJSON()));
	}

	public void rebuildGrammar(String gid) {
		request("ASR", "RebuildGram", param("GID", gid));
	}

	public void doASR(String gid, int vad, boolean gui, String guiIp, boolean speakerId, float lmWeight) {
		request("ASR", "Start", param("GID", gid) + param("VAD", vad) + param("GUI", gui ? 1 : 0)
				+ param("GUIIP", guiIp) + param("SpeakerId", speakerId ? 1 : 0) + param("LMWeight", lmWeight));
	}

	public void stopASR() {
		request("ASR", "Stop", "");
	}

	public void doSIDEnable() {
		request("SpeakerId", "Enable", "");
	}

	public void doSIDDisable() {
		request("SpeakerId", "Disable", "");
	}

	public void doSIDRecord() {
		request("SpeakerId", "Record", "");
	}

	public void doSIDTrain(String speaker, String file) {
		request("SpeakerId", "Train", param("Speaker", speaker) + param("File", file));
	}

	public void doSIDTest(String speaker) {
		request("SpeakerId", "Test", param("Speaker", speaker));
	}

	public void doTTS(String text, int language, int voice, int volume, int speed, int pitch) {
		request("TTS", "Start", param("Text", text) + param("Language", language) + param("Voice", voice)
				+ param("Volume", volume) + param("Speed", speed) + param("Pitch", pitch));
	}

	public void stopTTS() {
		request("TTS", "Stop", "");
	}

	private void request(String app, String cmd, String param) {
		sendPacket("<?xml version=\"1.0\"?><Pkt><Type>REQ</Type><App>" + app + "</App><Cmd>" + cmd
				+ "</Cmd><Param>" + param + "</Param></Pkt>");
	}

	private static String param(String name, Object value) {
		return "<" + name + ">" + value + "</" + name + ">";
	}
}
