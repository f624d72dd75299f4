package kr.go.tornelin.ansimi.woman.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import kr.go.tornelin.ansimi.woman.AppHost;
import kr.go.tornelin.ansimi.woman.R;

@RunWith(RobolectricTestRunner.class)
public class MovieCaptureTest {

    @Test
    public void recordsFromSurfaceUntilTapThenCloses() {
        ActivityController<MovieCaptureActivity> c = Robolectric.buildActivity(MovieCaptureActivity.class).setup();
        MovieCaptureActivity activity = c.get();
        MovieCapturePreview preview = (MovieCapturePreview) ((FrameLayout) activity.findViewById(R.id.Shooting_FrameLayout)).getChildAt(0);

        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        MediaRecorder recorder = preview.recorder;
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        assertTrue(shadowOf(recorder).getOutputPath().endsWith(".mp4"));
        assertEquals(activity.getString(R.string.start_recording), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        preview.performClick();
        AppHost.waitFor(activity::isFinishing, 1000);
        assertTrue(activity.isFinishing());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        c.pause().stop().destroy();
    }
}
