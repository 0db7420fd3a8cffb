/*
 * Robolectric tests for the speech-to-text activity and its shared recognition listener. Each test
 * builds the activity, takes the listener through STTActivity.getInstance, and resets it so it
 * starts from a fresh recognizer. Callbacks meant for the game's script are caught by Recorder as
 * short strings in call order. Recognizer events come from Robolectric's ShadowSpeechRecognizer.
 * Stop and cancel are seen as messages still queued in the framework recognizer's handler.
 * Lifecycle tests check which recognizer instances are destroyed or replaced.
 */
package com.callalin.durango.stt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class STTActivityTest {
	/** Records the callbacks that the game's script would get. */
	static class Recorder implements STTActivity.STTListener {
		/**
		 * Each callback adds one string, so a test can compare the whole sequence, including
		 * values such as buffer length, rms level or confidence.
		 */
		final List<String> events = new ArrayList<>();

		public void _onBeginningOfSpeech() { events.add("begin"); }
		public void _onBufferReceived(byte[] buffer) { events.add("buffer " + buffer.length); }
		public void _onEndOfSpeech() { events.add("end"); }
		public void _onRmsChanged(float rmsdB) { events.add("rms " + rmsdB); }
		public void _onError(int error) { events.add("error " + error); }
		public void _onPartialResult(String result) { events.add("partial " + result); }
		public void _onSuccess(String result, String confidence) { events.add("success " + result + " " + confidence); }
	}

	private ActivityController<STTActivity> controller;
	private MyRecognitionListener stt;
	private final Recorder recorder = new Recorder();

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(STTActivity.class).setup();
		stt = STTActivity.getInstance();
		// Reset and then idle the main looper, so any recognizer work it posts has finished before
		// the test starts.
		stt.resetRecognizer();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * scores may be null, which leaves the confidence array holding null.
	 */
	private static Bundle results(String text, float[] scores) {
		Bundle bundle = new Bundle();
		bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
		bundle.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, scores);
		return bundle;
	}

	/** Whether the recognizer has queued the given message for its service. */
	private static boolean queued(SpeechRecognizer recognizer, String what) {
		Object impl = ReflectionHelpers.getField(recognizer, "mDelegate");
		Handler handler = ReflectionHelpers.getField(impl, "mHandler");
		return handler.hasMessages(ReflectionHelpers.<Integer>getStaticField(impl.getClass(), what));
	}

	@Test
	public void startSpeechPassesRecognizerCallbacksToListener() {
		// Idling lets the start reach the recognizer, so its last intent can be read.
		stt.startSpeech(recorder);
		idle();
		ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		Intent intent = recognizer.getLastRecognizerIntent();
		assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
		assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
		stt.onBeginningOfSpeech();
		stt.onBufferReceived(new byte[3]);
		recognizer.triggerOnRmsChanged(2.5f);
		// The blank text, the bundle with no results and the empty result list give no events.
		// Only "hel" becomes a partial result.
		recognizer.triggerOnPartialResults(results(" ", null));
		Bundle none = new Bundle();
		recognizer.triggerOnPartialResults(none);
		none.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>());
		recognizer.triggerOnPartialResults(none);
		recognizer.triggerOnPartialResults(results("hel", null));
		recognizer.triggerOnEndOfSpeech();
		// ERROR_NO_MATCH is 7, giving "error 7".
		recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		recognizer.triggerOnResults(results("hello", new float[] {0.85f}));
		// A result with no confidence scores is reported with confidence 0, while 0.85f is
		// reported as 0.85.
		recognizer.triggerOnResults(results("bye", null));
		assertEquals(Arrays.asList("begin", "buffer 3", "rms 2.5", "partial hel", "end", "error 7", "success hello 0.85",
				"success bye 0"), recorder.events);
	}

	@Test
	public void stopCancelAndResetReachRecognizer() {
		// The recognizer is taken before startSpeech, so the queued checks and the destroy check
		// below apply to the one made in setUp.
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		stt.startSpeech(recorder);
		idle();
		stt.stopSpeech();
		stt.cancelSpeech();
		assertTrue(queued(recognizer, "MSG_STOP"));
		assertTrue(queued(recognizer, "MSG_CANCEL"));
		// Resetting destroys the old recognizer, and after idling, a different one is the latest.
		stt.resetRecognizer();
		idle();
		assertTrue(shadowOf(recognizer).isDestroyed());
		assertNotSame(recognizer, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
	}

	@Test
	public void popupReportsErrorAndActivityResultGivesSuccess() {
		stt.startSpeech(recorder);
		// Both expected events go to the first listener: -1 after the popup start, and the popup
		// result as a success. The second listener gets nothing the test checks.
		stt.startSpeechPopup(new Recorder());
		Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("popup")))
				.putExtra(RecognizerIntent.EXTRA_CONFIDENCE_SCORES, new float[] {0.5f});
		// Request code 99 adds no event. Only request 100 turns the first result and its 0.5
		// confidence into a success.
		controller.get().onActivityResult(99, Activity.RESULT_OK, data);
		controller.get().onActivityResult(100, Activity.RESULT_OK, data);
		assertEquals(Arrays.asList("error -1", "success popup 0.5"), recorder.events);
	}

	@Test
	public void pauseReleasesResumeRebuildsDestroyReleases() {
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		// Pause destroys the recognizer. Resume builds a new one, which exists only after the
		// looper is idled. Destroy releases that new one.
		controller.pause();
		assertTrue(shadowOf(recognizer).isDestroyed());
		controller.resume();
		idle();
		SpeechRecognizer rebuilt = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		assertNotSame(recognizer, rebuilt);
		assertFalse(shadowOf(rebuilt).isDestroyed());
		controller.destroy();
		assertTrue(shadowOf(rebuilt).isDestroyed());
	}
}
