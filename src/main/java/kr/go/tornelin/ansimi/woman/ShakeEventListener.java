/*
 * Turns accelerometer readings into shake callbacks: a reading whose magnitude in g exceeds the
 * threshold calls the registered OnShakeListener, unless the last accepted shake was under 250 ms
 * earlier. The listener must be set before readings arrive.
 */
package kr.go.tornelin.ansimi.woman;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import kr.go.tornelin.ansimi.woman.util.ApplicationLog;

public class ShakeEventListener implements SensorEventListener {
	private final String TAG = "ShakeEventListener";

	/**
	 * SHAKE 인식 간격
	 */
	private static final int SHAKE_SKIP_TIME = 250;

	/**
	 * SHAKE 최소 중력
	 */
	private static float SHAKE_THRESHOLD_GRAVITY = 5;

	public interface OnShakeListener {
		public void onShake();
	}

	private OnShakeListener mShakeListener;
	private long mShakeTime;

	public ShakeEventListener(float threshold) {
		super();
		// The threshold field is static, so each new instance sets it for all instances.
		if (SHAKE_THRESHOLD_GRAVITY != threshold) {
			SHAKE_THRESHOLD_GRAVITY = threshold;
		}
	}

	public void setOnShakeListener(OnShakeListener listener) {
		mShakeListener = listener;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// ignore
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];

			// Example: x=39.23, y=29.42, z=0 gives gX=4, gY=3 and a magnitude of 5, which does not
			// pass a threshold of 5.
			float gX = x / SensorManager.GRAVITY_EARTH;
			float gY = y / SensorManager.GRAVITY_EARTH;
			float gZ = z / SensorManager.GRAVITY_EARTH;

			// gForce will be close to 1 when there is no movement.
			double gForceDbl = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
			Float gForceFloat = (float) gForceDbl;

			// react only if gforce is greater than the configured threshold
			if (gForceFloat > SHAKE_THRESHOLD_GRAVITY) {
				// Last shake at 1000 ms: one at 1200 is dropped, one at 1250 fires; dropped
				// readings leave mShakeTime unchanged.
				final long now = System.currentTimeMillis();

				// ignore shake events too close to each other
				if (mShakeTime + SHAKE_SKIP_TIME > now) {
					ApplicationLog.d(TAG, "return : " + (now - mShakeTime));
					return;
				}

				mShakeTime = now;
				ApplicationLog.d(TAG, "SHAKE["+gForceFloat+"]");
				mShakeListener.onShake();
			}
		}
	}
}
