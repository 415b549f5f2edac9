package com.teltario.ctc.speech.vocalizer;

import static com.teltario.ctc.speech.StandIn.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.teltario.ctc.speech.StandIn;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VocalizerTest {

	/**
	 * Holds callback names in arrival order, read one at a time through next.
	 */
	final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
	final Vocalizer.TtsListener listener = new Vocalizer.TtsListener() {
		public void onStarted() { heard.add("started"); }
		public void onFinished() { heard.add("finished"); }
		public void onError() { heard.add("error"); }
	};
	Vocalizer vocalizer;

	@Before
	public void startStandIn() throws Exception {
		StandIn.start();
		vocalizer = new Vocalizer();
	}

	@Test
	public void speaksWithTheLoadedVoiceAndSettings() throws Exception {
		vocalizer.setVolume(70);
		vocalizer.setSpeed(50);
		vocalizer.setPitch(40);
		vocalizer.load(new VocalizerConfig(Vocalizer.Voices.FEMALE));
		assertTrue(vocalizer.startTTS("good morning", listener));
		// A FEMALE voice appears as Language 2 and Voice 1, next to the three settings above.
		assertEquals("finished", next(heard));
		assertTrue(StandIn.printed("<Text>good morning</Text><Language>2</Language><Voice>1</Voice>"
				+ "<Volume>70</Volume><Speed>50</Speed><Pitch>40</Pitch>"));

		vocalizer.load(new VocalizerConfig(new VocalizerVoice("robot", 0, new VocalizerLanguage("klingon", 7))));
		assertTrue(vocalizer.startTTS("good night", listener));
		// Language 7 lies outside the 0 to 2 range the SpeechServer stub accepts, so startTTS
		// still returns true while the failure reaches onError.
		assertEquals("error", next(heard));
	}

	@Test
	public void refusesEmptyTextAndUnloadedVoices() throws Exception {
		assertFalse(vocalizer.startTTS("never loaded", listener));
		vocalizer.load(new VocalizerConfig(Vocalizer.Voices.MALE));
		assertFalse(vocalizer.startTTS("", listener));

		BlockingQueue<Boolean> loaded = new LinkedBlockingQueue<Boolean>();
		// A null voice reports ok as false and leaves nothing loaded, so the next startTTS is
		// refused.
		vocalizer.load(new VocalizerConfig(null), (target, ok) -> loaded.add(ok));
		assertFalse(next(loaded));
		assertFalse(vocalizer.startTTS("dropped config", listener));

		vocalizer.load(new VocalizerConfig(Vocalizer.Voices.MALE));
		assertTrue(vocalizer.startTTS("after the checks", listener));
		assertTrue(StandIn.printed("after the checks"));
		assertFalse(StandIn.printedNow("never loaded") || StandIn.printedNow("dropped config")
				|| StandIn.printedNow("<Text></Text>"));
	}

	@Test
	public void stopReachesTheEngine() throws Exception {
		// No voice is loaded here. The stub never replies to TTS Stop, so only the printed packet
		// can be checked.
		vocalizer.stopTTS();
		assertTrue(StandIn.printed("<App>TTS</App><Cmd>Stop</Cmd>"));
	}
}
