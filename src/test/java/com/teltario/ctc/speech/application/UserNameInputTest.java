/*
 * Tests UserNameInput against SpeechServer and against packets built by hand. The listener puts
 * partial names and complete UserName results into two queues, and next waits on those queues. One
 * test speaks a name and one passes a name with a count, checking the request that the server
 * prints. The third calls onResponse directly to show that nothing is delivered without a
 * listener, for an app other than CHN, or for a null packet.
 */
package com.teltario.ctc.speech.application;

import static com.teltario.ctc.speech.StandIn.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.teltario.ctc.speech.SpeechPacket;
import com.teltario.ctc.speech.StandIn;

import java.nio.charset.Charset;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserNameInputTest {

	final BlockingQueue<String> partial = new LinkedBlockingQueue<String>();
	final BlockingQueue<UserNameInput.UserName> complete = new LinkedBlockingQueue<UserNameInput.UserName>();
	final UserNameInput.NameResultListener listener = new UserNameInput.NameResultListener() {
		public void onPartialNameResult(String name) { partial.add(name); }
		public void onCompleteNameResult(UserNameInput.UserName name) { complete.add(name); }
	};
	UserNameInput input;

	@Before
	public void startStandIn() throws Exception {
		StandIn.start();
		input = new UserNameInput();
	}

	/**
	 * Encodes the reply in BIG5, the charset of SpeechTK.unicode2big5, so the name's bytes match
	 * those of the requests.
	 */
	static SpeechPacket packet(String app, String cmd, String param) {
		byte[] bytes = ("<?xml version=\"1.0\"?><Pkt><Type>RET</Type><App>" + app + "</App><Cmd>" + cmd
				+ "</Cmd><Param>" + param + "</Param></Pkt>").getBytes(Charset.forName("BIG5"));
		return SpeechPacket.createSpeechPacket(bytes, bytes.length);
	}

	@Test
	public void saysAName() throws Exception {
		input.setNameResultListener(listener);
		// hear comes before start, so the server has the line queued when recognition begins.
		StandIn.hear("王小明");
		input.start();
		assertEquals("王小明", next(partial));
		UserNameInput.UserName name = next(complete);
		assertEquals("王", name.getLastName());
		assertEquals("小明", name.getFirstName());
		assertFalse(name.hasMiddleName());
	}

	@Test
	public void givesAName() throws Exception {
		input.setNameResultListener(listener);
		input.startWithName("陳大文", 3);
		UserNameInput.UserName name = next(complete);
		assertEquals("陳", name.getLastName());
		assertEquals("大文", name.getFirstName());
		// The server prints the request it received, and the answer inside it is padded with four
		// spaces on each side.
		assertTrue(StandIn.printed("<vowelcount>3</vowelcount><answer0>    陳大文    </answer0>"));
	}

	@Test
	public void dropsResultsWithoutListenerAndOtherApps() {
		// No listener is set yet, so neither the MSG packet nor the DONE packet may reach a queue.
		input.onResponse(packet("CHN", "MSG", "<answer0>    林一    </answer0>"));
		input.onResponse(packet("CHN", "DONE", "<LResult>林</LResult><MResult>0</MResult><FResult>一</FResult>"));

		input.setNameResultListener(listener);
		// Once a listener is set, a packet from the TTS app and a null packet must both be ignored
		// without an exception.
		input.onResponse(packet("TTS", "DONE", "<LResult>林</LResult><MResult>0</MResult><FResult>一</FResult>"));
		input.onResponse(null);
		assertTrue(partial.isEmpty() && complete.isEmpty());
	}
}
