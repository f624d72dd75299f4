package kr.go.tornelin.ansimi.woman.camera;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.go.tornelin.ansimi.woman.util.ApplicationLog;

/**
 * The camera's preview, recording a movie from the moment the surface is ready until the user taps
 * it or MAX_DURATION_MS has passed. The capture handler then gets the movie's path (obj); a failure
 * sends what == 0 with the reason to the fail handler.
 */
public class MovieCapturePreview extends SurfaceView implements SurfaceHolder.Callback {
    static final String TAG = "MovieCapturePreview";
    static final int MAX_DURATION_MS = 30000;

    private final MovieCaptureActivity activity;
    private Handler captureHandler;
    private Handler failCallback;
    private Camera camera;
    MediaRecorder recorder;
    private File movie;

    public MovieCapturePreview(MovieCaptureActivity activity) {
        super(activity);
        this.activity = activity;
        getHolder().addCallback(this);
        setOnClickListener(v -> stopRecording());
    }

    public void setMovieCaptureHandler(Handler handler) {
        captureHandler = handler;
    }

    public void setFailCallback(Handler handler) {
        failCallback = handler;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            camera.unlock();
            File dir = activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            if (dir == null) dir = activity.getFilesDir();
            movie = new File(dir, "movie_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".mp4");
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setMaxDuration(MAX_DURATION_MS);
            recorder.setOutputFile(movie.getAbsolutePath());
            recorder.setPreviewDisplay(holder.getSurface());
            recorder.setOnInfoListener((mr, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) stopRecording();
            });
            recorder.prepare();
            recorder.start();
            activity.showRecordingToast();
            ApplicationLog.d(TAG, "recording " + movie);
        } catch (Exception e) {
            ApplicationLog.e(TAG, "recording not started", e);
            release();
            failCallback.obtainMessage(0, String.valueOf(e.getMessage())).sendToTarget();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopRecording();
    }

    /** Ends the recording and hands the movie to the capture handler. */
    void stopRecording() {
        if (recorder == null) return;
        try {
            recorder.stop();
            captureHandler.obtainMessage(1, movie.getAbsolutePath()).sendToTarget();
        } catch (RuntimeException e) {
            ApplicationLog.e(TAG, "recording failed", e);
            failCallback.obtainMessage(0, String.valueOf(e.getMessage())).sendToTarget();
        }
        release();
    }

    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            camera.lock();
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
