/*
 * Records microphone audio at 44.1 kHz, mono, 16-bit on a background RecordThread and passes each
 * frame of up to 1024 samples to a native decoder. Progress, decoded code frames, errors and
 * timeouts go out through a HETAeventListener. HETArun creates and starts the thread once; later
 * calls only set startPending, which the thread's 10 ms polling loop turns into a new session.
 * Session state is held in volatile fields that the caller's thread and the record thread both
 * read and write.
 */
package com.dortemex.hetawave;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class HETAwaveReceive {
    static {
        // The static initializer loads the library when the class loads, before any native method
        // can run.
        System.loadLibrary("HETAwaveCommonReceive");
    }

    private native void HETAinit(Context context);
    private native void HETADestroy();
    private native void HETAReset();
    private native String getHETAcodeFrame(int offset);
    private native int HETAwaveReceiveData(short []buf, int size, boolean queueMode);
    private native boolean isHETApin();

    private RecordThread recordThread = null;
    private long        startTimeMillis = 0;
    private HETAeventListener listener = null;
    /**
     * Passed as queueMode to every HETAwaveReceiveData call; volatile so a change from
     * setQueueUsed is seen on the next frame.
     */
    private volatile boolean queueUsed = true;

    public HETAwaveReceive(Context context)
        throws Exception
    {
        if (context == null) {
            throw new Exception("context is null !!");
        }
        HETAinit(context);
    }
    protected class RecordThread extends Thread
    {
        private int frameLength;
        private volatile short [] buffer;
        private int bufferSize;
        private volatile long timeoutMillis;
        private volatile AudioRecord audioRecord = null;
        private volatile boolean recording = false;
        private volatile boolean	ready = false;
        private volatile boolean alive = true;
        /**
         * Starts true, so the first pass of run opens a session without a requestStart call.
         */
        private volatile boolean startPending = true;

        protected RecordThread(long msec)
        {
            timeoutMillis = msec;
            // initRecorder runs on the thread that calls HETArun, so its error callbacks arrive on
            // that thread, not on the record thread.
            initRecorder();
        }

        private void initRecorder()
        {
            ready = false;
            bufferSize = AudioRecord.getMinBufferSize(
                44100, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

            // getMinBufferSize returns these codes when it cannot give a size for this format; the
            // listener then gets error -1.
            if (bufferSize == AudioRecord.ERROR_BAD_VALUE || bufferSize == AudioRecord.ERROR) {
                if (listener != null) {
                    listener.HETAerrorCallback(-1);
                }
                ready = false;
                return;
            }
            frameLength = 1024; //1024 * 2 = 2048
            // bufferSize is in bytes: at least one frame of 16-bit samples, 1024 * 2 = 2048, or
            // the device minimum if that is larger.
            bufferSize = Math.max(frameLength * 2, bufferSize);
	 	    if (audioRecord != null) {
                try { audioRecord.stop(); } catch(Exception ex) {}
                audioRecord.release();
                audioRecord = null;
            }
            // Up to five attempts, 100 ms apart, releasing each recorder that fails to initialize
            // before trying again.
            for (int i = 0; i < 5; i++) {
                audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC, 44100,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                try {
                    Thread.sleep(100);
                    if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                        break;
                    }
                    audioRecord.release();
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // audioRecord now holds the last attempt; if it never initialized, the listener gets
            // error -3 and ready stays false.
            if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                if (listener != null) {
                    listener.HETAerrorCallback(-3); // cannot initialize AudioRecorder
                }
                ready = false;
                recording = false;
                return;
            }
            ready = true;
            // Sized in samples (frameLength), not in the byte count bufferSize.
            buffer = new short[frameLength];
        }
        protected void requestStart()
        {
            startPending = true;
        }
        protected void stopRecording()
        {
            // Clearing recording ends the read loop once its current read returns;
            // HETAstopCallback fires here on the caller's thread.
            recording = false;
            if (listener != null) {
                listener.HETAstopCallback();
            }
        }
        protected boolean isRunning()
        {
            return recording;
        }
        @Override
        protected void finalize()
        {
            recording = false;
            alive = false;
            HETADestroy();
            if (audioRecord != null) {
                try { audioRecord.stop(); } catch(Exception ex) {}
                audioRecord.release();
                audioRecord = null;
            }
        }
        @Override
        public void run()
        {
            // The thread outlives a session and polls startPending every 10 ms, so HETArun can
            // start another session without a new thread.
            while(alive) {
                if (startPending) {
                    recording = true;
                    startPending = false;
                    HETAReset();
                    if (ready) {
                        audioRecord.startRecording();
                    }
                    if (listener != null) {
                        listener.HETAstartCallback();
                    }
                    startTimeMillis = System.currentTimeMillis();
                }

                while(ready && recording) {
                    int	readSize = audioRecord.read(buffer, 0, frameLength);
                    if (readSize > 0) {
						// -2 ends the session with an error, -1 skips the frame, and 1 means a
						// code was decoded. Any other value goes on to the timeout check.
						int	err = HETAwaveReceiveData(buffer, readSize, queueUsed);
						if (err == -2) {
							if (listener != null) {
								listener.HETAerrorCallback(err);
							}
							recording = false;
							if (listener != null) {
								listener.HETAstopCallback();
							}
							break;
						}
						// This skips the progress callback and the timeout check, so a run of -1
						// results keeps the session open past timeoutMillis.
						if (err == -1) {
							continue;
						}
						if (listener != null) {
							// Elapsed time is capped at the timeout: with timeoutMillis 5000 and
							// 5030 ms elapsed, 5000 is reported.
							listener.HETAcountCallback(
								Math.min(System.currentTimeMillis() - startTimeMillis, timeoutMillis));
						}
						if (err == 1) { // receive HETA code
							recording = false;
							if (listener != null) {
								// Frames are passed to the listener in the order 1, 2, 0.
								listener.HETAcodeCallback(
									System.currentTimeMillis() - startTimeMillis,
									getHETAcodeFrame(1), getHETAcodeFrame(2), getHETAcodeFrame(0));
							}
							if (listener != null) {
								listener.HETAstopCallback();
							}
							break;
						}
						if (System.currentTimeMillis() - startTimeMillis < timeoutMillis) {
							continue;
						}
					}
					else if (System.currentTimeMillis() - startTimeMillis < timeoutMillis) {
						continue;
					}
					// タイムアウトした場合
                    if (isHETApin()) {
                        // At timeout, the listener gets error 0 when isHETApin is true and a
                        // not-found callback when it is false.
                        if (listener != null) {
                            listener.HETAerrorCallback(0);
                        }
                    }
                    else {
                        if (listener != null) {
                            listener.HETAnotfoundCallback();
                        }
					}
                    recording = false;
                    if (listener != null) {
                        listener.HETAstopCallback();
                    }
                    break;
                }
                // Without a recorder the session has nothing to read and ends at once.
                if (recording && !ready) {
                    recording = false;
                    if (listener != null) {
                        listener.HETAstopCallback();
                    }
                }
                // The recorder is stopped after every pass, idle passes included; exceptions from
                // stop are ignored.
                if (audioRecord != null) {
                    try { audioRecord.stop(); } catch(Exception ex) {}
                }
                // The 10 ms poll sets how soon a requestStart is picked up.
                try { Thread.sleep(10); } catch (InterruptedException ex) {}
            }
            // Reached only after finalize clears alive; the recorder is released here.
            if (audioRecord != null) {
                try { audioRecord.stop(); } catch(Exception ex) {}
                audioRecord.release();
                audioRecord = null;
            }
        }

	}
    public void HETArun(long msec)
    {
		// コールバック関数は録音スレッドから呼ばれるので、長い時間かかる処理を行うと
		// 次のデータ読み込みが遅れてデータがオーバーランすることがある
        if (recordThread == null) {
            // msec is used only when the thread is created; later HETArun calls keep the first
            // timeout.
            recordThread = new RecordThread(msec);
            recordThread.start();
        }
        else if (recordThread.isRunning() == false) {
            // While a session is running, HETArun does nothing.
            recordThread.requestStart();
        }
    }
    public void HETAstop()
    {
        // The isRunning check means a second HETAstop does not fire HETAstopCallback again.
        if (recordThread != null && recordThread.isRunning()) {
            recordThread.stopRecording();
        }
    }
    @Override
    protected void finalize()
    {
        try {
            if (recordThread != null) {
                // Calls the thread's finalize directly, which clears alive so run exits and frees
                // the native and recorder state.
                recordThread.finalize();
                recordThread = null;
            }
        }
        catch(Exception ex) {}
    }
    public boolean isRun()
    {
        if (recordThread == null) {
            return false;
        }
        return recordThread.isRunning();
    }
    public void setOnHETAevent(HETAeventListener l)
    {
        listener = l;
    }
    /**
     * Takes effect on the next frame passed to the decoder.
     */
    public void setQueueUsed(boolean condition)
	{
		queueUsed = condition;
	}

}
