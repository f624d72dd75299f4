/*
 * Full-screen activity that shows the camera_movie layout, places a MovieCapturePreview in its
 * frame and closes itself when the preview reports back through either of two handlers.
 */
package kr.go.tornelin.ansimi.woman.camera;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import kr.go.tornelin.ansimi.woman.R;
import kr.go.tornelin.ansimi.woman.util.ApplicationLog;

import m.client.android.library.core.view.MainActivity;

public class MovieCaptureActivity extends MainActivity {

	static final String TAG = "MovieCaptureActivity";
	boolean recordon = true;
	MovieCapturePreview preview;

	/**
	 * A message with what 0 carries a failure text in obj, which is logged before the activity
	 * finishes; other codes are only logged.
	 */
	Handler failCallback = new Handler() {
		public void handleMessage(android.os.Message msg) {
			ApplicationLog.d(TAG, "failCallback : " + msg.what);
			if (msg.what == 0) {
				ApplicationLog.d(TAG, "카메라 촬영 실패 : " + ((String) msg.obj));
				finish();
			}
		}
	};

	/**
	 * Any message finishes the activity; returning false also lets the Handler's own handleMessage
	 * run.
	 */
	Handler captureMovieHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(android.os.Message msg) {
			finish();
			return false;
		}
	});

	@Override
	public void onCreate(Bundle instance) {
		// The title feature and full-screen flag are set before the content view, as the platform
		// requires for requestWindowFeature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(instance);
		setContentView(R.layout.camera_movie);

		FrameLayout preFrame = (FrameLayout) findViewById(R.id.Shooting_FrameLayout);

		preview = new MovieCapturePreview(this);
		preview.setMovieCaptureHandler(captureMovieHandler);
		preview.setFailCallback(failCallback);

		preFrame.addView(preview);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * recordon picks the toast text: true shows start_recording, false stop_recording.
	 */
	public void showRecordingToast() {
		if (recordon) {
			Toast.makeText(this, getResources().getString(R.string.start_recording),
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, getResources().getString(R.string.stop_recording),
					Toast.LENGTH_SHORT).show();
		}
	}
}
