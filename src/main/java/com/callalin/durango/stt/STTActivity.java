/*
 * A Unity activity that keeps one shared MyRecognitionListener in a static field and passes its
 * resume, pause, destroy and activity-result events to it. As a result, the recognizer is rebuilt
 * on resume and released on pause and destroy. STTListener is the set of callbacks that
 * startSpeech receives.
 */
package com.callalin.durango.stt;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class STTActivity extends UnityPlayerActivity {
	
	private static MyRecognitionListener _listener = null;
		
	/**
	 * Creates the shared instance on first use and calls its onResume at once, so building the
	 * recognizer and intent starts before any caller uses them.
	 */
	public static final MyRecognitionListener getInstance() {
		Log.d("STT", "getInstance");
		if( _listener == null )
		{
			Log.d("STT", "_instance == null");
			_listener = new MyRecognitionListener();
			_listener.onResume();
		}
		return _listener;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static instance stays after destroy, so a later getInstance returns the same object
		// and its next onResume builds a new recognizer.
		getInstance().onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d("STT", "onCreate");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getInstance().onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getInstance().onPause();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		getInstance().onActivityResult(requestCode, resultCode, data);
	}
	
	
	public interface STTListener {
		void _onBeginningOfSpeech();
		void _onBufferReceived(byte[] buffer);
		void _onEndOfSpeech();
		void _onRmsChanged(float rmsdB);
		void _onError(int error);
		void _onPartialResult(String result);
		void _onSuccess(String result, String confidence);
	}

        
}
