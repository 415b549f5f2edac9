/*
 * Unit tests that need no server. They check how n-best strings split into a constraint and
 * slotted or plain words, and how a hand-built ASR reply yields bounded confidences, the speaker
 * and the decode time. They also check that WordSlot JSON round-trips and that other shapes are
 * rejected.
 */
package com.teltario.ctc.speech.recognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.teltario.ctc.speech.SpeechPacket;
import com.teltario.ctc.speech.grammar.WordSlot;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

/** The rules that recognition and grammars rest on. */
public class RulesTest {

	/**
	 * Wraps the params in an ASR Start reply whose GID holds "music" padded with spaces, encoded
	 * in the platform charset that SpeechPacket decodes with.
	 */
	static DaVinciResult result(String param) {
		byte[] bytes = ("<?xml version=\"1.0\"?><Pkt><Type>RET</Type><App>ASR</App><Cmd>Start</Cmd><Param>"
				+ "<GID>    music    </GID>" + param + "</Param></Pkt>").getBytes();
		return DaVinciResult.createFromXML(SpeechPacket.createSpeechPacket(bytes, bytes.length));
	}

	@Test
	public void nBestEntriesSplitSlotsAndPlainWords() {
		// "#play#" becomes the constraint, and each "@slot@" starts a word named after that slot
		// that runs to the next marker, so the first entry holds two words: song "let it be" and
		// artist "the beatles".
		DaVinciNBestList list = new DaVinciNBestList(
				new String[] {"#play# @song@ let it be @artist@ the beatles", "call mom"}, new float[] {1, 0.5f});
		DaVinciNBestList.Entry slotted = list.get(0);
		assertEquals("play", slotted.getConstraint());
		assertEquals(2, slotted.getWords().size());
		assertEquals("the beatles", slotted.getWords().get(1).toString());
		assertEquals("artist", slotted.getWords().get(1).getWordSlot());

		DaVinciNBestList.Entry plain = list.get(1);
		// Without markers there is no constraint and the text splits on spaces into words with an
		// empty slot name, so "call mom" gives "call" and then "mom".
		assertNull(plain.getConstraint());
		assertEquals("mom", plain.getWords().get(1).toString());
		assertEquals("", plain.getWords().get(1).getWordSlot());
		assertEquals(0.5f, plain.getConfidence(), 0);

		// Double spaces inside a slotted word are kept, as in "hey  jude". A leading space yields
		// an empty first word, so " call mom" puts "mom" at index 2. An empty string is accepted
		// as an entry.
		DaVinciNBestList spaced = new DaVinciNBestList(new String[] {"", "#play#  @song@ hey  jude", " call mom"}, new float[3]);
		assertEquals("hey  jude", spaced.get(1).getWords().get(0).toString());
		assertEquals("mom", spaced.get(2).getWords().get(2).toString());
	}

	@Test
	public void confidenceIsBoundedAndSpeakerParsed() {
		DaVinciResult result = result("<topN>3</topN><answer0>a</answer0><NormalizedScore0>0.2</NormalizedScore0>"
				+ "<answer1>b</answer1><NormalizedScore1>0.475</NormalizedScore1>"
				+ "<answer2>c</answer2><NormalizedScore2>0.9</NormalizedScore2>"
				+ "<Speaker>    bob:0.82;0.1    </Speaker><DecodeTime>0.5</DecodeTime>");
		// Normalized scores 0.2, 0.475 and 0.9 give confidences 1, 0.5 and 0, so confidence falls
		// as the score rises and stays within 0 to 1.
		assertEquals(1f, result.getChoiceList().get(0).getConfidence(), 1e-4);
		assertEquals(0.5f, result.getChoiceList().get(1).getConfidence(), 1e-4);
		assertEquals(0f, result.getChoiceList().get(2).getConfidence(), 1e-4);
		// From "bob:0.82;0.1" with its padding, the name is the part before the colon and the
		// confidence is the part up to the semicolon; the decode time is read as given.
		assertEquals("bob", result.getSpeaker());
		assertEquals(0.82f, result.getSpeakerConfidence(), 1e-4);
		assertEquals(0.5f, result.getRecognitionTime(), 1e-4);

		// A speaker value without a colon gives an empty name and a confidence of 0.
		DaVinciResult unknown = result("<topN>0</topN><Speaker>bob</Speaker>");
		assertEquals("", unknown.getSpeaker());
		assertEquals(0f, unknown.getSpeakerConfidence(), 0);
	}

	@Test
	public void wordSlotJsonRoundTripsAndRejectsOtherShapes() throws Exception {
		WordSlot slot = new WordSlot("songs");
		// The duplicate and the null are dropped, so the Slot array has two entries.
		slot.addWords(Arrays.asList("hey jude", "let it be", "hey jude", null));
		JSONObject json = slot.toJSON();
		assertEquals(2, json.getJSONArray("Slot").length());
		WordSlot back = WordSlot.createFromJSON(json);
		assertEquals(slot, back);
		assertEquals("songs", back.getId());

		// Null input, a missing Slot, a Type other than WordSlot, an empty Name or a Slot that is
		// not an array each give null.
		assertNull(WordSlot.createFromJSON(null));
		assertNull(WordSlot.createFromJSON(new JSONObject("{\"Type\":\"WordSlot\",\"Name\":\"songs\"}")));
		assertNull(WordSlot.createFromJSON(new JSONObject("{\"Type\":\"Grammar\",\"Name\":\"songs\",\"Slot\":[]}")));
		assertNull(WordSlot.createFromJSON(new JSONObject("{\"Type\":\"WordSlot\",\"Name\":\"\",\"Slot\":[]}")));
		assertNull(WordSlot.createFromJSON(new JSONObject("{\"Type\":\"WordSlot\",\"Name\":\"songs\",\"Slot\":1}")));
	}
}
