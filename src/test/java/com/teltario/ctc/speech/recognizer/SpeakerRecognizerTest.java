/*
 * Tests SpeakerRecognizer against SpeechServer, whose working directory holds the speaker models
 * under log/sid/siddir and the recordings under log/sid/recording/<speaker>. Each voice is a line
 * given to hear before the call that records it. Training stores that line, and testSpeaker
 * matches only the same line. The tests cover enrolment, identification, collecting, moving and
 * offline training from recordings, switching and deleting speakers, and naming the speaker during
 * recognition.
 */
package com.teltario.ctc.speech.recognizer;

import static com.teltario.ctc.speech.StandIn.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.teltario.ctc.speech.StandIn;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeakerRecognizerTest {

	SpeakerRecognizer recognizer;

	@Before
	public void enableSpeakerId() throws Exception {
		StandIn.start();
		recognizer = new SpeakerRecognizer();
	}

	/** The enabled flag of the listed speaker, null where it is not listed. */
	Boolean enabled(String name) {
		for(SpeakerRecognizer.Speaker speaker : recognizer.listSpeaker())
			if(speaker.getName().equals(name))
				return speaker.isEnable();
		return null;
	}

	/**
	 * hear must come first so that the recording made by trainSpeaker holds the voice.
	 */
	void train(String name, String voice) throws Exception {
		StandIn.hear(voice);
		assertTrue(recognizer.trainSpeaker(name));
	}

	@Test
	public void enrolsASpeakerFromARecording() throws Exception {
		train("alice", "alice says hello");
		assertEquals(Boolean.TRUE, enabled("alice"));
	}

	@Test
	public void identifiesTheTrainedVoiceOnly() throws Exception {
		train("bob", "bob says hello");
		StandIn.hear("bob says hello");
		assertTrue(recognizer.testSpeaker("bob"));
		assertEquals("bob", recognizer.getresult());

		StandIn.hear("a voice nobody trained");
		assertFalse(recognizer.testSpeaker("bob"));
		// An untrained voice fails the test and leaves getresult null.
		assertNull(recognizer.getresult());
	}

	@Test
	public void collectsMovesAndTrainsFromRecordings() throws Exception {
		StandIn.hear("carol says hello");
		recognizer.testSpeaker("carol"); // leaves the heard voice in the VAD recording
		// With a buffer size of 2, three collections leave 1.pcm but no 2.pcm, while
		// getTrainingDataSize still reports 3.
		recognizer.setBufferSize(2);
		for(int i = 0; i < 3; i++)
			assertTrue(recognizer.collectTrainingData("carol"));
		assertEquals(3, recognizer.getTrainingDataSize("carol"));
		File carol = new File(StandIn.dir, "log/sid/recording/carol");
		assertTrue(new File(carol, "1.pcm").isFile());
		assertFalse(new File(carol, "2.pcm").exists());

		// Moving an unknown speaker fails, while moving carol leaves carol with no data and dave
		// with three items.
		assertTrue(recognizer.moveTrainingData("carol", "dave"));
		assertFalse(recognizer.moveTrainingData("nobody", "dave"));
		assertEquals(0, recognizer.getTrainingDataSize("carol"));
		assertEquals(3, recognizer.getTrainingDataSize("dave"));
		// A speaker is moved onto itself on a separate thread that is joined with a ten-second
		// limit, so a hang shows up as a live thread instead of blocking the test; the count must
		// stay at 3.
		Thread toItself = new Thread(() -> assertTrue(recognizer.moveTrainingData("dave", "dave")));
		toItself.setDaemon(true);
		toItself.start();
		toItself.join(10000);
		assertFalse(toItself.isAlive());
		assertEquals(3, recognizer.getTrainingDataSize("dave"));

		StandIn.hear("a later voice"); // a later recording of carol leaves dave's copies as they were
		recognizer.testSpeaker("carol");
		assertTrue(recognizer.collectTrainingData("carol"));
		// Offline training uses dave's moved recordings, so the model holds the first voice,
		// "carol says hello"; erin has no recordings, so training erin fails.
		assertTrue(recognizer.trainSpeakerOffline("dave"));
		assertEquals(Boolean.TRUE, enabled("dave"));
		assertEquals("carol says hello", new String(Files.readAllBytes(
				new File(StandIn.dir, "log/sid/siddir/dave_0_.cb").toPath())).trim());
		assertFalse(recognizer.trainSpeakerOffline("erin"));
	}

	@Test
	public void switchesAndDeletesSpeakers() throws Exception {
		train("frank", "frank says hello");
		// Disabling and re-enabling must show in listSpeaker each time.
		recognizer.setEnableSpeaker("frank", false);
		assertEquals(Boolean.FALSE, enabled("frank"));
		recognizer.setEnableSpeaker("frank", true);
		assertEquals(Boolean.TRUE, enabled("frank"));

		// Deleting removes the speaker from the list and removes its model file.
		recognizer.deleteSpeaker("frank");
		assertNull(enabled("frank"));
		assertFalse(new File(StandIn.dir, "log/sid/siddir/frank_0_.cb").exists());
	}

	@Test
	public void recognitionNamesTheSpeaker() throws Exception {
		// Written as an n-best sentence of the phone scenario, so the same line serves as the
		// training sample and as the recognized speech.
		String voice = "#call# @name@ gina";
		train("gina", voice);
		DaVinciRecognizer asr = ServerRecognitionTest.recognizer("phone");
		asr.setEnableSpeakerId(true);
		ServerRecognitionTest.Heard heard = new ServerRecognitionTest.Heard();
		StandIn.hear(voice);
		asr.startRecognition(heard);

		DaVinciResult result = next(heard.results);
		assertEquals("gina", result.getSpeaker());
		// The speaker whose trained voice matches is named in the ASR result with a confidence of
		// exactly 1.
		assertEquals(1f, result.getSpeakerConfidence(), 0);
	}
}
