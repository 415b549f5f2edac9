/*
 * Checks that DaVinciRecognizer hands a Scenario built directly, not taken from GrammarDepot, to
 * the Android SpeechRecognizer. Registering a service under RecognitionService.SERVICE_INTERFACE
 * makes a recognition service available to Robolectric. The test drives the shadow recognizer's
 * callbacks by hand and checks the converted result, the speech callbacks and an error. It also
 * checks that release destroys the platform recognizer.
 */
package com.teltario.ctc.speech.recognizer;

import static com.teltario.ctc.speech.StandIn.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import com.teltario.ctc.speech.StandIn;
import com.teltario.ctc.speech.grammar.Scenario;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlatformRecognitionTest {

	@Test
	public void googleScenarioUsesThePlatformRecognizer() throws Exception {
		StandIn.start();
		Context context = RuntimeEnvironment.getApplication();
		ComponentName service = new ComponentName("com.example.voice", "com.example.voice.Recognition");
		shadowOf(context.getPackageManager()).addServiceIfNotPresent(service);
		shadowOf(context.getPackageManager()).addIntentFilterForService(service,
				new IntentFilter(RecognitionService.SERVICE_INTERFACE));

		DaVinciRecognizer recognizer = new DaVinciRecognizer(context);
		recognizer.setActiveScenario(new Scenario("google"));
		ServerRecognitionTest.Heard heard = new ServerRecognitionTest.Heard();
		recognizer.startRecognition(heard, heard);
		shadowOf(Looper.getMainLooper()).idle();

		ShadowSpeechRecognizer platform = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		assertNotNull(platform.getLastRecognizerIntent());
		// The RecognitionListener is read from the shadow's internal state by reflection, so
		// onBeginningOfSpeech can be called on it directly.
		RecognitionListener listener = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(platform, "getState"),
				"recognitionListener");
		listener.onBeginningOfSpeech();
		platform.triggerOnEndOfSpeech();
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
				new ArrayList<String>(Arrays.asList("call mom", "call tom")));
		platform.triggerOnResults(results);
		shadowOf(Looper.getMainLooper()).idle();

		DaVinciResult result = next(heard.results);
		assertEquals("google", result.getScenario());
		assertEquals(2, result.getChoiceCount());
		// Both platform results become choices in the order given, each with a leading space, so
		// "call tom" reads " call tom" at index 1.
		assertEquals(" call tom", result.getChoiceList().get(1).toString());
		// The list must be exactly start and end with gain 1.0, so no volume feedback may be
		// reported in this run.
		assertEquals(Arrays.asList("start", "end 1.0"), new ArrayList<String>(heard.speech));

		recognizer.startRecognition(heard, heard);
		// A second recognition on the same recognizer must turn ERROR_NO_MATCH into a DaVinciError
		// on the errors queue.
		platform.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		shadowOf(Looper.getMainLooper()).idle();
		next(heard.errors);
		recognizer.release();
		assertTrue(platform.isDestroyed());
	}
}
