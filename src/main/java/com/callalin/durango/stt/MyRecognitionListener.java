/*
 * Wraps Android's SpeechRecognizer for Unity. It owns one recognizer and one recognition intent,
 * and forwards each recognizer callback to the STTListener passed to startSpeech; callbacks are
 * dropped while no listener is set. recoverSpeechRecognizer (called from onResume) builds the
 * recognizer on the main looper, and onPause, onDestroy and resetRecognizer destroy it. While it
 * is null, startSpeech, stopSpeech and cancelSpeech do nothing. Those three post their work to the
 * Unity activity's UI thread and check the field again there, because a pause can clear it between
 * the call and the run.
 */
package com.callalin.durango.stt;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Locale;

public class MyRecognitionListener implements RecognitionListener {
	
	/**
	 * Set by startSpeech and kept afterward. Every callback checks it for null because events can
	 * arrive before any start.
	 */
	private STTActivity.STTListener _sttListener = null;

    private SpeechRecognizer _speechRecognizer = null;
	private Intent _recognizerIntent = null;
    /**
     * Holds the last partial-results bundle of the current session. It is cleared at each start
     * and read by isOfflineMode.
     */
    private Bundle _latestPartialResults = null;

    @Override
	public void onBeginningOfSpeech() {
		if( _sttListener != null )
		{
			_sttListener._onBeginningOfSpeech();
		}
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
		if( _sttListener != null )
		{
			_sttListener._onBufferReceived(buffer);
		}
	}

	@Override
	public void onEndOfSpeech() {
		if( _sttListener != null )
		{
			_sttListener._onEndOfSpeech();
		}
	}

	@Override
	public void onError(int error) {
		// A code not listed below leaves errMsg null, so the log shows "onError null". The raw
		// code is passed to the listener either way.
		String errMsg = null;
		switch (error) {
		case SpeechRecognizer.ERROR_AUDIO:					errMsg = "Audio recording error.";	break;
		case SpeechRecognizer.ERROR_CLIENT:					errMsg = "Other client side errors.";	break;
		case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:	errMsg = "Insufficient permissions";	break;
		case SpeechRecognizer.ERROR_NETWORK:				errMsg = "Other network related errors.";	break;
		case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:		errMsg = "Network operation timed out.";	break;
		case SpeechRecognizer.ERROR_NO_MATCH:				errMsg = "No recognition result matched.";	break;
		case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:		errMsg = "RecognitionService busy.";	break;
		case SpeechRecognizer.ERROR_SERVER:					errMsg = "Server sends error status.";	break;
		case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:			errMsg = "No speech input";	break;
		}
		Log.d("STT", "onError " + errMsg);
		
		if( _sttListener != null )
		{
			_sttListener._onError(error);
		}
	}

	/**
	 * Both steps run in one UI-thread task, so the old recognizer is destroyed before a new one is
	 * requested. The new recognizer is itself posted to the main looper, so it exists only after a
	 * later turn of that looper.
	 */
	public void resetRecognizer(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DestroySpeech();
                recoverSpeechRecognizer();
            }
        });
	}
	/**
	 * ERROR_NO_MATCH counts as offline only if nonblank partial text had already arrived. A
	 * partial "hello" followed by NO_MATCH gives true; an empty or whitespace-only first partial
	 * gives false.
	 */
	private boolean isOfflineMode(int error) {
		boolean isOffline = false;
		if(error == SpeechRecognizer.ERROR_NO_MATCH && _latestPartialResults != null) {
			ArrayList<String> strings = _latestPartialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			isOffline = !(strings == null || strings.isEmpty() || strings.get(0).trim().length() == 0);
		}
		return isOffline;
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
        // The bundle is stored before the blank check, so isOfflineMode also sees partials that
        // were never forwarded.
        _latestPartialResults = partialResults;
		ArrayList<String> strings = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		String partial = (strings == null || strings.isEmpty()) ? null : strings.get(0);
		// Missing and blank partials are logged but not forwarded.
		if (_sttListener != null && partial != null && partial.trim().length() > 0)
		{
			_sttListener._onPartialResult(partial);
		}
		Log.d("STT", "onPartialResults: " + partial);
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
	}

	@Override
	public void onResults(Bundle results) {
		ArrayList<String> result = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		// A null or empty result list throws here, before the listener is called.
		String speechResult = result.get(0);
		float[] confidenceScores = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
		// Confidence is passed as a string: only the first score, which belongs to result 0, is
		// used, and "0" is sent when the recognizer gives no scores.
		String confidence = "0";
		if(confidenceScores != null){
			confidence = String.valueOf(confidenceScores[0]);
		}
		if( _sttListener != null )
		{
			_sttListener._onSuccess(speechResult, confidence);
		}
	}

	@Override
	public void onRmsChanged(float rmsdB) {
		if( _sttListener != null )
		{
			_sttListener._onRmsChanged(rmsdB);
		}
	}
	
	/**
	 * The recognizer and the intent are each built only while null, so repeated resumes reuse
	 * them. The intent asks for free-form recognition in the default locale with partial results
	 * turned on, which is what makes onPartialResults fire.
	 */
	private void recoverSpeechRecognizer() {
        if (_speechRecognizer == null) {
			// The recognizer has to be created on the main thread
			post(new Runnable() {
				@Override
				public void run() {
					_speechRecognizer = SpeechRecognizer.createSpeechRecognizer(UnityPlayer.currentActivity);
					// This object is registered as the listener, so the recognizer's callbacks
					// arrive in the methods above.
					_speechRecognizer.setRecognitionListener(MyRecognitionListener.this);
				}
			});
        }
		
		if(_recognizerIntent == null)
		{
			_recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			_recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, Locale.getDefault());
			_recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, UnityPlayer.currentActivity.getPackageName());
			_recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			_recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
		}
	}
	
	public void stopSpeech() {
		if( _speechRecognizer != null )
		{
			try {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if( _speechRecognizer != null )
							_speechRecognizer.stopListening();
					}
				});
			} catch(ActivityNotFoundException a) {
				// A caught ActivityNotFoundException reaches the listener as error -1, which is
				// not one of the SpeechRecognizer codes handled in onError.
				if( _sttListener != null )
					_sttListener._onError(-1);
			}
		}
	}
	
	public void cancelSpeech() {
		if( _speechRecognizer != null )
		{
			try {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if( _speechRecognizer != null )
							_speechRecognizer.cancel();
					}
				});
			} catch(ActivityNotFoundException a) {
				if( _sttListener != null )
					_sttListener._onError(-1);
			}
		}
	}
	
	public void startSpeech(STTActivity.STTListener sttListener) {
		// While the recognizer is null, for example after a pause and before the posted creation
		// runs, the call is dropped. No callback is sent and the listener is not stored.
		if( _speechRecognizer != null )
		{
			_sttListener = sttListener;
            // Partials are cleared so that a NO_MATCH in this session is not judged by text from
            // an earlier one.
            _latestPartialResults = null;

			try {
					runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A pause before this runs destroys the recognizer and clears the field.
						if( _speechRecognizer != null )
							_speechRecognizer.startListening(_recognizerIntent);
					}
				});
			} catch(ActivityNotFoundException a) {
				if( _sttListener != null )
					_sttListener._onError(-1);
			}
			
		}
	}

	private void runOnUiThread(Runnable runnable) {
		UnityPlayer.currentActivity.runOnUiThread(runnable);
	}

	// Popup recognition is not started; only an error is reported to the current listener.
	public void startSpeechPopup(STTActivity.STTListener sttListener) {
		// The error goes to the listener stored by the last startSpeech, not to the argument.
		// Nothing happens if no start has set a listener or if the recognizer is null.
		if (_speechRecognizer != null && _sttListener != null) {

			_sttListener._onError(-1);
		}
	}
	
	/**
	 * The request code onActivityResult accepts; results with any other code are ignored.
	 */
	private static final int REQUEST_CODE = 100;

    private void post(Runnable runnable) {
        // Each call creates a new Handler bound to the main looper of the current Unity activity.
        new Handler(UnityPlayer.currentActivity.getMainLooper()).post(runnable);
    }
	
	private void DestroySpeech() {
		if( _speechRecognizer != null )
		{
			// The recognizer is stopped, cancelled and then destroyed. Nulling the field afterward
			// makes recoverSpeechRecognizer build a new one and makes pending UI tasks skip their
			// call.
			_speechRecognizer.stopListening();
			_speechRecognizer.cancel();


			_speechRecognizer.destroy();
            _speechRecognizer = null;
		}
	}
	
	public void onPause() {
		DestroySpeech();
	}
	
	public void onDestroy() {
		DestroySpeech();
	}
	
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {

			ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			float[] confidenceScores = data.getFloatArrayExtra(RecognizerIntent.EXTRA_CONFIDENCE_SCORES);
			String confidence = "0";
			if (confidenceScores != null)
				confidence = String.valueOf(confidenceScores[0]);

			// As in onResults, result 0 and the first confidence score are used, and a null or
			// empty result list throws here.
			String speechResult = result.get(0);
			if (_sttListener != null)
				_sttListener._onSuccess(speechResult, confidence);

		}
	}
	
	public void onResume() {
		recoverSpeechRecognizer();
	}

}
