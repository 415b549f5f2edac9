/*
 * A plain stand-in for the speech engine on the device, not the engine itself: it answers the
 * requests of SpeechTK as ../shared/protocol.md says, with no recognizer, speaker identification
 * or speech of its own. It has no microphone: each time it must hear something it reads the next
 * line of its standard input, and a line's voice is its own text. The loudness it reports is the
 * line's length (at most 100), and the gain that loudness over 100.
 *
 *   java stubs/SpeechServer.java PORT DIR SCENARIO...
 *
 * It listens on the loopback address (PORT 0 takes a free port, printed in its listening line),
 * serves one connection after another and prints each packet that it gets.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpeechServer {

	static final Charset BIG5 = Charset.forName("BIG5");

	static File dir;
	static File sidDir;
	static List<String> scenarios;
	static BufferedReader heard = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
	static String lastGid = "";
	static OutputStream out;

	public static void main(String[] args) throws IOException {
		dir = new File(args[1]);
		sidDir = new File(dir, "log/sid/siddir");
		scenarios = Arrays.asList(args).subList(2, args.length);
		for(String sub : new String[] {"log/VAD", "log/sid/siddir", "log/sid/tmp", "grammar"})
			new File(dir, sub).mkdirs();

		try(ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
			System.out.println("SpeechServer listening on port " + server.getLocalPort());
			while(true) {
				try(Socket socket = server.accept()) {
					out = socket.getOutputStream();
					serve(socket.getInputStream());
				}
				catch(IOException e) {
					System.out.println("connection ended: " + e);
				}
			}
		}
	}

	/** Cuts the packets at </Pkt>; CHN packets are in BIG5, the others in UTF-8. */
	static void serve(InputStream in) throws IOException {
		ByteArrayOutputStream pending = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while((count = in.read(buffer)) > 0) {
			pending.write(buffer, 0, count);
			byte[] bytes = pending.toByteArray();
			String bytesText = new String(bytes, StandardCharsets.ISO_8859_1);
			int start = 0;
			int end;
			while((end = bytesText.indexOf("</Pkt>", start)) >= 0) {
				end += "</Pkt>".length();
				String raw = bytesText.substring(start, end);
				Charset charset = raw.contains("<App>CHN</App>") ? BIG5 : StandardCharsets.UTF_8;
				String packet = new String(bytes, start, end - start, charset);
				System.out.println("got " + packet);
				handle(packet);
				start = end;
			}
			pending.reset();
			pending.write(bytes, start, bytes.length - start);
		}
	}

	static void handle(String packet) throws IOException {
		String app = tag(packet, "App");
		String cmd = tag(packet, "Cmd");
		switch(app + "/" + cmd) {
		case "ASR/ListScenarios":
			String list = param("ScenarioNum", scenarios.size());
			for(int i = 0; i < scenarios.size(); i++)
				list += padded("Scenario" + i, scenarios.get(i));
			reply("ASR", cmd, list);
			break;
		case "ASR/UpgradeGram":
			String json = tag(packet, "WordSlot");
			Matcher name = Pattern.compile("\"Name\":\"([^\"]*)\"").matcher(json);
			if(name.find())
				Files.write(new File(dir, "grammar/" + name.group(1) + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
			reply("ASR", cmd, "");
			break;
		case "ASR/RebuildGram":
			reply("ASR", cmd, "");
			break;
		case "ASR/Start":
			recognize(packet);
			break;
		case "ASR/Stop":
			reply("ASR", cmd, padded("GID", lastGid) + param("topN", 0));
			break;
		case "SpeakerId/Enable":
		case "SpeakerId/Disable":
			reply("SpeakerId", cmd, param("Speaker", "null"));
			break;
		case "SpeakerId/Record":
			record();
			reply("SpeakerId", cmd, param("Speaker", "null"));
			break;
		case "SpeakerId/Train":
			String speaker = tag(packet, "Speaker");
			Files.copy(new File(tag(packet, "File")).toPath(), new File(sidDir, speaker + "_0_.cb").toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			boolean listed = false;
			for(String line : speakers())
				listed |= line.split(";")[0].equals(speaker);
			if(!listed)
				Files.write(new File(sidDir, "x.txt").toPath(), (speaker + ";1;0\n").getBytes(StandardCharsets.UTF_8),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			reply("SpeakerId", cmd, param("Speaker", speaker));
			break;
		case "SpeakerId/Test":
			String found = speakerOf(record(), true);
			reply("SpeakerId", cmd, param("Speaker", found == null ? "null" : found));
			break;
		case "TTS/Start":
			int language = Integer.parseInt(tag(packet, "Language"));
			System.out.println("say " + tag(packet, "Text"));
			reply("TTS", cmd, padded("TTSStatus", language >= 0 && language <= 2 ? "TTS_SUCCESS" : "TTS_FAIL"));
			break;
		case "CHN/START":
			String heardName = hear();
			if(heardName != null) {
				reply("CHN", "MSG", padded("answer0", heardName));
				nameDone(heardName);
			}
			break;
		case "CHN/Start":
			nameDone(tag(packet, "answer0"));
			break;
		default:
			// TTS Stop and Monitor settings get no reply
		}
	}

	/** Sends volume, start of speech, the best sentence, end of speech and the n-best list. */
	static void recognize(String packet) throws IOException {
		long begin = System.nanoTime();
		lastGid = tag(packet, "GID");
		String gid = padded("GID", lastGid);
		String line = hear();
		if(line == null) {
			reply("ASR", "Start", param("IncrementalOutput", 0) + gid + param("topN", 0));
			return;
		}
		String[] sentences = line.split("\\|");
		int volume = Math.min(100, line.length());
		reply("Volume", "Volume", param("Volume", volume));
		reply("ASR", "VAD", param("VADSTOP", 0));
		reply("ASR", "Start", param("IncrementalOutput", 1) + gid + param("topN", 1) + padded("answer0", sentences[0]));
		reply("ASR", "VAD", param("VADSTOP", 1) + param("GAIN", volume / 100.0));
		String result = param("IncrementalOutput", 0) + gid + param("topN", sentences.length);
		for(int i = 0; i < sentences.length; i++)
			result += padded("answer" + i, sentences[i])
					+ param("NormalizedScore" + i, String.format(Locale.ROOT, "%.2f", 0.35 + 0.1 * i));
		String speaker = tag(packet, "SpeakerId").equals("1") ? speakerOf(line.getBytes(StandardCharsets.UTF_8), false) : null;
		if(speaker != null)
			result += padded("Speaker", speaker + ":1.0;");
		reply("ASR", "Start", result + param("DecodeTime", (System.nanoTime() - begin) / 1e9));
	}

	static void nameDone(String name) throws IOException {
		reply("CHN", "DONE", param("LResult", name.substring(0, 1)) + param("MResult", 0) + param("FResult", name.substring(1)));
	}

	/** Hears a line and writes its voice to log/VAD/vadrecord.pcm. */
	static byte[] record() throws IOException {
		String line = hear();
		byte[] voice = (line == null ? "" : line).getBytes(StandardCharsets.UTF_8);
		Files.write(new File(dir, "log/VAD/vadrecord.pcm").toPath(), voice);
		return voice;
	}

	/** The speaker of x.txt (enabled, if asked) whose codebook holds the same bytes as the voice. */
	static String speakerOf(byte[] voice, boolean enabledOnly) throws IOException {
		for(String line : speakers()) {
			String[] fields = line.split(";");
			File codebook = new File(sidDir, fields[0] + "_0_.cb");
			if((!enabledOnly || fields[1].equals("1")) && codebook.isFile()
					&& Arrays.equals(Files.readAllBytes(codebook.toPath()), voice))
				return fields[0];
		}
		return null;
	}

	static List<String> speakers() throws IOException {
		File list = new File(sidDir, "x.txt");
		return list.isFile() ? Files.readAllLines(list.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
	}

	static String hear() throws IOException {
		return heard.readLine();
	}

	static String tag(String packet, String name) {
		int begin = packet.indexOf("<" + name + ">");
		int end = packet.indexOf("</" + name + ">");
		return begin < 0 || end < 0 ? null : packet.substring(begin + name.length() + 2, end).trim();
	}

	static String param(String name, Object value) {
		return "<" + name + ">" + value + "</" + name + ">";
	}

	static String padded(String name, String value) {
		return param(name, "    " + value + "    ");
	}

	static void reply(String app, String cmd, String params) throws IOException {
		String packet = "<?xml version=\"1.0\"?><Pkt><Type>RET</Type><App>" + app + "</App><Cmd>" + cmd
				+ "</Cmd><Param>" + params + "</Param></Pkt>";
		out.write(packet.getBytes(app.equals("CHN") ? BIG5 : StandardCharsets.UTF_8));
		out.flush();
	}
}
