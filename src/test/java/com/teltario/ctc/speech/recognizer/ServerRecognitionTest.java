/*
 * Runs DaVinciRecognizer and GrammarDepot against SpeechServer, which recognizes the line most
 * recently given to hear, with "|" separating the n-best sentences. Heard queues every callback so
 * that tests can wait on them with next. The tests cover a full recognition with its partial
 * result, confidences and speech callbacks, a cancel, and the depot's scenario list and slot
 * storage.
 */
package com.teltario.ctc.speech.recognizer;

import static com.teltario.ctc.speech.StandIn.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.teltario.ctc.speech.StandIn;
import com.teltario.ctc.speech.grammar.GrammarDepot;
import com.teltario.ctc.speech.grammar.WordSlot;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerRecognitionTest {

	/** Keeps what a recognition hands to its listeners. */
	static class Heard implements DaVinciRecognizer.ResultListener, DaVinciRecognizer.SpeechDetectionListener {
		final BlockingQueue<DaVinciResult> partial = new LinkedBlockingQueue<DaVinciResult>();
		final BlockingQueue<DaVinciResult> results = new LinkedBlockingQueue<DaVinciResult>();
		final BlockingQueue<String> speech = new LinkedBlockingQueue<String>();
		final BlockingQueue<DaVinciError> errors = new LinkedBlockingQueue<DaVinciError>();

		public void onResult(DaVinciResult result) { results.add(result); }
		public void onPartialResult(DaVinciResult result) { partial.add(result); }
		public void onError(DaVinciError error) { errors.add(error); }
		public void onStartOfSpeech() { speech.add("start"); }
		public void onEndOfSpeech(float gain) { speech.add("end " + gain); }
		public void onVolumeFeedback(float volume) { speech.add("volume " + volume); }
	}

	/**
	 * The scenario comes from a new GrammarDepot, so it must be one of the names the server was
	 * started with: music or phone.
	 */
	static DaVinciRecognizer recognizer(String scenario) {
		DaVinciRecognizer recognizer = new DaVinciRecognizer(RuntimeEnvironment.getApplication());
		recognizer.setActiveScenario(new GrammarDepot().getScenario(scenario));
		return recognizer;
	}

	@Before
	public void startStandIn() throws Exception {
		StandIn.start();
	}

	@Test
	public void recognizesTheHeardSentences() throws Exception {
		DaVinciRecognizer recognizer = recognizer("music");
		Heard heard = new Heard();
		String line = "#play# @song@ hey jude|#play# @song@ hey you";
		StandIn.hear(line);
		recognizer.startRecognition(heard, heard);

		// The partial result already carries the first sentence, read as plain text with a leading
		// space.
		assertEquals(" hey jude", next(heard.partial).getChoiceList().get(0).toString());
		DaVinciResult result = next(heard.results);
		assertEquals(2, result.getChoiceCount());
		DaVinciNBestList.Entry best = result.getChoiceList().get(0);
		assertEquals("play", best.getConstraint());
		assertEquals("hey jude", best.getWords().get(0).toString());
		assertEquals("song", best.getWords().get(0).getWordSlot());
		// The best choice gets confidence 1.0 and the second gets 0.6, as the assertions below
		// fix.
		assertEquals(1.0f, best.getConfidence(), 1e-4);
		assertEquals(" hey you", result.getChoiceList().get(1).toString());
		assertEquals(0.6f, result.getChoiceList().get(1).getConfidence(), 1e-4);
		assertEquals("music", result.getScenario());
		assertTrue(result.getRecognitionTime() > 0);

		// The server reports a loudness equal to the heard line's length divided by 100, for both
		// end of speech and volume feedback. This line has 44 characters, which gives 0.44.
		float loudness = line.length() / 100f;
		assertTrue(heard.speech.containsAll(Arrays.asList("start", "end " + loudness, "volume " + loudness)));
	}

	@Test
	public void cancelGivesAnEmptyResult() throws Exception {
		DaVinciRecognizer recognizer = recognizer("phone");
		Heard heard = new Heard();
		StandIn.hear("call mom");
		// This overload passes no speech detection listener, so only results are collected.
		recognizer.startRecognition(heard);
		assertEquals(1, next(heard.results).getChoiceCount());

		// Cancelling after a finished recognition still delivers a result with no choices that
		// carries the active scenario's name.
		recognizer.cancelRecognition();
		DaVinciResult cancelled = next(heard.results);
		assertEquals(0, cancelled.getChoiceCount());
		assertEquals("phone", cancelled.getScenario());
	}

	@Test
	public void depotListsScenariosAndStoresSlots() throws Exception {
		GrammarDepot depot = new GrammarDepot();
		// The names are the server's startup arguments in order, and an unknown name such as
		// "weather" gives null.
		assertEquals(Arrays.asList("music", "phone"), depot.getScenarioNames());
		assertEquals("phone", depot.getScenario("phone").getName());
		assertNull(depot.getScenario("weather"));

		WordSlot slot = new WordSlot("contacts");
		slot.addWords(Arrays.asList("mom", "dad"));
		// For this new slot refreshWordSlot returns true, and the server later writes
		// grammar/contacts.json.
		assertTrue(depot.refreshWordSlot(slot));
		depot.getScenarioNames(); // the stand-in answers in order, so the slot is stored by now
		File stored = new File(StandIn.dir, "grammar/contacts.json");
		assertEquals(slot, WordSlot.createFromJSON(new JSONObject(new String(Files.readAllBytes(stored.toPath())))));
	}
}
