/*
 * Starts stubs/SpeechServer.java as a child process once per JVM, with port 0, a new temporary
 * directory and the scenario names music and phone. It learns the port from the "SpeechServer
 * listening" line and puts the port and the directory into the system properties that SpeechTK
 * reads. SpeechTK reads the port only when its singleton is first created, so start must run
 * before the first SpeechTK.getInstance. Afterwards a daemon thread copies every line the process
 * prints into a shared list, which printed and printedNow search under that list's lock, and hear
 * writes lines to the process's standard input.
 */
package com.teltario.ctc.speech;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts stubs/SpeechServer.java once per test JVM, points SpeechTK at it, tells it what to hear
 * and keeps what it prints.
 */
public final class StandIn {

	public static File dir;
	private static Writer _heard;
	private static final List<String> _printed = new ArrayList<String>();

	/**
	 * The null check on dir turns every later call into a no-op, and because the method is
	 * synchronized, concurrent first calls still start only one process.
	 */
	public static synchronized void start() throws Exception {
		if(dir != null)
			return;
		dir = Files.createTempDirectory("speechtk").toFile();
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8",
				"stubs/SpeechServer.java", "0", dir.getPath(), "music", "phone").redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		_heard = new OutputStreamWriter(process.getOutputStream(), UTF_8);
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8));
		String line;
		// Lines printed before the listening line are echoed to this JVM's output. If the process
		// ends first, readLine gives null and start fails with a NullPointerException.
		while(!(line = out.readLine()).startsWith("SpeechServer listening"))
			System.out.println(line);
		// The port is the text after the last space, so a line ending in " 40123" sets
		// speechtk.port to "40123".
		System.setProperty("speechtk.port", line.substring(line.lastIndexOf(' ') + 1));
		System.setProperty("speechtk.dir", dir.getPath());
		// Each line is added under the list's lock, and notifyAll wakes any printed call that is
		// waiting on it.
		Thread reader = new Thread(() -> {
			try {
				for(String printed; (printed = out.readLine()) != null; )
					synchronized(_printed) {
						_printed.add(printed);
						_printed.notifyAll();
					}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** The next line that the stand-in hears. */
	public static void hear(String line) throws Exception {
		_heard.write(line + "\n");
		_heard.flush();
	}

	/** Waits until the stand-in has printed a line that holds the text. */
	public static boolean printed(String text) throws InterruptedException {
		// Waits for at most about ten seconds, rechecking after each new line and at least every
		// 200 ms; the check after the loop decides the result, so a line that arrives at the
		// deadline still counts.
		long end = System.currentTimeMillis() + 10000;
		synchronized(_printed) {
			while(!printedNow(text) && System.currentTimeMillis() < end)
				_printed.wait(200);
			return printedNow(text);
		}
	}

	public static boolean printedNow(String text) {
		synchronized(_printed) {
			for(String line : _printed)
				if(line.contains(text))
					return true;
			return false;
		}
	}

	/**
	 * A timeout fails the test with "nothing came in time" instead of returning null to the
	 * caller.
	 */
	public static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
		T item = queue.poll(10, TimeUnit.SECONDS);
		assertNotNull("nothing came in time", item);
		return item;
	}
}
