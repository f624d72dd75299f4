/*
 * Takes screenshots of a scrollable view by scrolling it step by step on the UI thread and saving
 * frames as JPEG files, then gives the file paths to a ScreenshotSink and posts the sink on the
 * EventBus. startScrollCapture on the singleton starts a new ScrollShotThread. That thread gets
 * the current scroll view and its sink from CurrentScreenTracker and runs the routine for
 * ListView, RecyclerView or NestedScrollView. Each routine loops on the background thread: it
 * posts a scroll-and-capture Runnable to the view, sleeps three seconds, and stops after ten
 * rounds or when the Runnable finds the end. The loop and the Runnables share the count and
 * running fields and small arrays that carry positions from one round to the next.
 */
package io.draveza.service.main.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.draveza.service.main.EventBus;
import io.draveza.service.main.SessionState;
import io.draveza.service.main.debug.CurrentScreenTracker;
import io.draveza.service.main.debug.MainController;
import io.draveza.service.main.model.ScreenshotSink;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ScreenCapture {
    /**
     * The most recently started capture thread; startScrollCapture only ever changes its running
     * flag.
     */
    private ScrollShotThread scrollTask;

    private ScreenCapture() { }
    /**
     * The instance is created when getInstance first loads InstanceHolder, and class
     * initialization makes that creation happen only once.
     */
    private static class InstanceHolder {                                //Singleton Instance 생성
        private static final ScreenCapture INSTANCE = new ScreenCapture();
    }

    /**
     * A dialog with no window, or a decor view that is not a ViewGroup, throws; the exception is
     * reported and null is returned.
     */
    public static ViewGroup getDialogRootView(Dialog dialog) {
        ViewGroup viewGroup = null;
        try {
            viewGroup = (ViewGroup)dialog.getWindow().getDecorView();
        } catch (Exception e) {
            ErrorReporter.reportException("setViewGroup", e);
        }
        return viewGroup;
    }

    /**
     * Returns null for contexts that are not an Activity. peekDecorView returns null until the
     * decor view exists, so the check avoids creating a decor view just to capture it.
     */
    public static ViewGroup getActivityRootView(Context context) {
        ViewGroup viewGroup = null;
        try {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity.getWindow().peekDecorView() != null) {
                    viewGroup = (ViewGroup) activity.getWindow().getDecorView();
                    if(viewGroup == null) {
                        viewGroup = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();
                    }
                }
            }

        } catch (Exception e) {
            ErrorReporter.reportException("getViewGroup", e);
        }
        return viewGroup;
    }

    public static ScreenCapture getInstance() {
        return ScreenCapture.InstanceHolder.INSTANCE;
    }

    /**
     * Draws the view's background, or white when it has none, and then the view itself into a
     * bitmap of the view's size. A zero width or height makes createBitmap throw; that is reported
     * and null is returned.
     */
    private static Bitmap getBitmapFromView(View view) {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Drawable bgDrawable = view.getBackground();
            if (bgDrawable != null) {
                bgDrawable.draw(canvas);
            } else {
                canvas.drawColor(Color.WHITE);
            }
            view.draw(canvas);

        } catch (Exception e) {
            ErrorReporter.reportException("getBitmapFromView", e);
        }
        return bitmap;
    }

    /**
     * Like getBitmapFromView, but the bitmap is height pixels tall while keeping the view's width.
     */
    private static Bitmap getBitmapFromViewHeight(View view, int height) {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(view.getWidth(), height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Drawable bgDrawable = view.getBackground();
            if (bgDrawable != null) {
                bgDrawable.draw(canvas);
            } else {
                canvas.drawColor(Color.WHITE);
            }
            view.draw(canvas);

        } catch (Exception e) {
            ErrorReporter.reportException("getBitmapFromView", e);
        }
        return bitmap;
    }
    
    /**
     * Throws when creating or writing the file fails, so no caller gets the path of a missing or
     * empty file.
     */
    private static String saveBitmapAsJpeg(Bitmap bitmap, String pathName, String fileName, int quality) {
        // createNewFile leaves an existing file in place, and FileOutputStream then truncates it,
        // so the same name is overwritten. For example, pathName /a and fileName x.JPG return
        // /a/x.JPG.
        File file = new File(pathName, fileName);
        FileOutputStream out = null;

        try {
            file.createNewFile();
            out = new FileOutputStream(file);
            // quality runs from 0 to 100. A null bitmap throws NullPointerException here, which
            // comes out as IllegalStateException, so the caller's frame is dropped before its path
            // is added.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("JPEG not written: " + file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file.getPath();
    }

    public void startScrollCapture() {
        // The old thread is not interrupted; clearing its flag ends its loop after its current
        // three-second sleep, and a capture it already posted may still run.
        if (scrollTask != null) {
            scrollTask.running = false;
        }
        scrollTask = new ScrollShotThread();
        scrollTask.start();
    }

    /**
     * running is volatile so that a stop set by a Runnable on the UI thread is seen by the loop on
     * this thread.
     */
    private static class ScrollShotThread extends Thread {
        private int count = 0;
        private volatile boolean running = true;

        /**
         * Scrolls the list to the top, then each round renders the visible list and scrolls down
         * by one list height minus top padding. When the adapter's last item is visible, the final
         * frame is cropped. Each frame's path is added to imageList.
         */
        public void scrollListView(final ScreenshotSink screenshotSink, final ListView listView) {
            try {
                SessionState.getInstance().logEvent("SCROLL_SCREEN", "START");

                final ArrayList<String> imageList = new ArrayList<String>();
                final int paddingTop = listView.getPaddingTop();
                final int screenHeight = SessionState.getInstance().screenHeight;
                final int[] listViewLocation = new int[2];
                listView.getLocationOnScreen(listViewLocation);
                final int[] lastVisibleListView = new int[2];
                final int[] lastVisibleChildLocation = new int[2];

                this.count = 0;
                this.running = true;

                screenshotSink.setScreenInfo(MainController.getInstance().getActionBundle());
                final File screenshotDir = CurrentScreenTracker.getInstance().getScreenshotDir();
                // smoothScrollToPositionFromTop exists from Honeycomb on; on older versions
                // capture starts from the current position without the first three-second wait.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                    listView.post(new Runnable() { @Override public void run() { listView.smoothScrollToPositionFromTop(0, 0); } });
                    Thread.sleep(3000);
                }

                while (running) {
                    final Runnable scrollAndCapture = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bitmap listViewBit = getBitmapFromView(listView);
                                // The scroll starts after the bitmap is taken and lasts 1000 ms,
                                // so the next round's capture, three seconds later, sees it
                                // finished.
                                listView.smoothScrollBy(listView.getHeight() - paddingTop, 1000);
                                if (ScrollShotThread.this.count == 10 || listView.getAdapter().getCount()-1 == listView.getLastVisiblePosition()) {
                                    View lastChild = DeviceState.getViewByPosition(lastVisibleListView[0], listView);
                                    // lastVisibleListView holds the position and visible height of
                                    // the last child from the previous round. For example,
                                    // screenHeight 2000, list top 200, that child now at top 300
                                    // and 100 px of it visible before gives 2000 − 200 − 300 − 100
                                    // = 1400.
                                    int termHeight = screenHeight - listViewLocation[1] - lastChild.getTop() - lastVisibleListView[1];
                                    if (listView.getHeight() - termHeight > 0) {
                                        // With a list height of 1600 and termHeight 1400, this
                                        // keeps the bottom 1400 rows starting at y 200 and stops
                                        // the loop.
                                        listViewBit = Bitmap.createBitmap(listViewBit, 0, listView.getHeight()-termHeight, listView.getWidth(), termHeight);
                                        ScrollShotThread.this.running = false;
                                    } else {
                                        // When termHeight is at least the list height, the whole
                                        // frame is kept and capture goes on unless count is 10.
                                        if (ScrollShotThread.this.count == 10) {
                                            ScrollShotThread.this.running = false;
                                        }
                                    }
                                }
                                if (ScrollShotThread.this.running) {
                                    View lastChild = listView.getChildAt(listView.getChildCount()-1);
                                    lastChild.getLocationOnScreen(lastVisibleChildLocation);
                                    // The list's bottom on screen minus the child's top on screen
                                    // is how much of the last child shows. For example, list
                                    // bottom 1800 and child top 1700 give 100; a fully shown child
                                    // is stored as 0.
                                    lastVisibleListView[1] = listViewLocation[1] + listView.getHeight() - lastVisibleChildLocation[1];
                                    if (lastVisibleListView[1] == lastChild.getHeight()) {
                                        lastVisibleListView[1] = 0;
                                    }
                                    // The adapter position is kept so that the next round can find
                                    // the same child after scrolling.
                                    lastVisibleListView[0] = listView.getPositionForView(lastChild);
                                }
                                String filePath = saveBitmapAsJpeg(listViewBit, screenshotDir.getPath(), DeviceState.createFileName() + ".JPG", 100);
                                imageList.add(filePath);
                                // count + 1 makes the logged frame number start at 1.
                                SessionState.getInstance().logEvent(SessionState.scrollScreenEvent, (ScrollShotThread.this.count + 1) + "장 수집 완료!");
                            } catch (Exception e) {
                                e.printStackTrace();
                                ErrorReporter.reportException("getListViewScreenShot in", e);
                            }
                        }
                    };

                    listView.post(scrollAndCapture);
                    Thread.sleep(3000);
                    // The loop counts rounds, not saved frames, so at most ten Runnables are
                    // posted even when frames fail.
                    this.count = this.count + 1;
                    if (this.count == 10) {
                        running = false;
                    }
                    // The path list is given to the sink after every round, including ones whose
                    // frame has not been saved yet.
                    screenshotSink.setImagePaths(imageList);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ErrorReporter.reportException("getListViewScreenShot", e);
            }
        }

        /**
         * Takes a single tall bitmap instead of a series of frames. viewSpace is the screen height
         * below the view's top and its top padding; for example, 2000 − 200 − 0 = 1800.
         */
        public void scrollNestedScrollView(final ScreenshotSink screenShotSink, final NestedScrollView nestedScrollView) {
            try {
                final ArrayList<String> imageList = new ArrayList<String>();
                final int paddingTop = nestedScrollView.getPaddingTop();
                final int screenHeight = SessionState.getInstance().screenHeight;
                final int[] location = new int[2];
                nestedScrollView.getLocationOnScreen(location);

                final int viewSpace = screenHeight - location[1] - paddingTop;

                final File screenshotDir = CurrentScreenTracker.getInstance().getScreenshotDir();
                screenShotSink.setScreenInfo(MainController.getInstance().getActionBundle());
                this.count = 0;
                this.running = true;
                final int[] lastScrollY = new int[1];
                lastScrollY[0] = -1;
                nestedScrollView.post(new Runnable() { @Override public void run() { nestedScrollView.scrollTo(0,0); } });
                // The wait lets the posted scroll to the top finish before capture rounds begin.
                Thread.sleep(3000);
                while (this.running) {
                    final Runnable scrollAndCapture = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Jumps straight to the bottom. Once scrollY stops changing
                                // between steps, the bottom has been reached and one tall bitmap
                                // is taken; at the latest in the tenth step, which sees count 9.
                                nestedScrollView.fullScroll(View.FOCUS_DOWN);
                                if ((ScrollShotThread.this.count == 9) || (lastScrollY[0] != -1 && lastScrollY[0] == nestedScrollView.getScrollY())) {
                                    // scrollY 5000 with viewSpace 1800 gives 6800. When scrollY is
                                    // over ten screens, such as 25000 with screenHeight 2000, the
                                    // height is capped at 20000; scrollY 19000 is not capped and
                                    // gives 20800.
                                    int captureHeight = nestedScrollView.getScrollY() + viewSpace;
                                    captureHeight = (nestedScrollView.getScrollY() > (screenHeight * 10)) ? (screenHeight * 10) : captureHeight;
                                    Bitmap captureBitmap = getBitmapFromViewHeight(nestedScrollView, captureHeight);
                                    // Quality 50, where the list routines use 100.
                                    String filePath = saveBitmapAsJpeg(captureBitmap, screenshotDir.getPath(), DeviceState.createFileName() + ".JPG", 50);
                                    imageList.add(filePath);
                                    SessionState.getInstance().logEvent(SessionState.scrollScreenEvent, "수집 완료!");
                                    ScrollShotThread.this.running = false;
                                }
                                // Saved after each round so the next round can see whether
                                // scrolling has stopped; -1 marks that no round has run yet.
                                lastScrollY[0] = nestedScrollView.getScrollY();
                            } catch (Exception e) {
                                e.printStackTrace();
                                ErrorReporter.reportException("getNestedScrollViewScreenShot in", e);
                            }
                        }
                    };
                    nestedScrollView.post(scrollAndCapture);
                    Thread.sleep(3000);
                    this.count = this.count + 1;
                    if (this.count == 10) {
                        running = false;
                    }
                    screenShotSink.setImagePaths(imageList);

                }
            } catch (Exception e) {
                ErrorReporter.reportException("getNestedScrollViewScreenShot", e);
            }
        }

        /**
         * Follows the same steps and cropping rule as scrollListView. Casting the layout manager
         * requires a LinearLayoutManager or a subclass; any other type throws inside the Runnable,
         * and that frame is reported and skipped.
         */
        public void scrollRecyclerView(final ScreenshotSink screenShotSink, final RecyclerView recyclerView) {
            try {
                final ArrayList<String> imageList = new ArrayList<String>();
                final int paddingTop = recyclerView.getPaddingTop();
                final int screenHeight = SessionState.getInstance().screenHeight;
                final int[] recyclerListViewLocation = new int[2];
                recyclerView.getLocationOnScreen(recyclerListViewLocation);
                final int[] lastVisibleRecyclerView = new int[2];
                final int[] lastVisibleChildLocation = new int[2];

                final File screenshotDir = CurrentScreenTracker.getInstance().getScreenshotDir();

                screenShotSink.setScreenInfo(MainController.getInstance().getActionBundle());
                this.count = 0;
                this.running = true;

                recyclerView.post(new Runnable() { @Override public void run() { recyclerView.scrollToPosition(0); } });
                Thread.sleep(3000);

                while (this.running) {
                    final Runnable scrollAndCapture = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bitmap recyclerViewBit = getBitmapFromView(recyclerView);
                                // Scrolls only vertically, by the view height minus top padding.
                                recyclerView.smoothScrollBy(0, recyclerView.getHeight() - paddingTop);
                                if (ScrollShotThread.this.count == 10 || recyclerView.getAdapter().getItemCount()-1 == ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition()) {
                                    // The child is looked up by the adapter position stored in the
                                    // previous round.
                                    View lastChild = recyclerView.getLayoutManager().findViewByPosition(lastVisibleRecyclerView[0]);
                                    int termHeight = screenHeight - recyclerListViewLocation[1] - lastChild.getTop() - lastVisibleRecyclerView[1];
                                    if (recyclerView.getHeight() - termHeight > 0) {
                                        recyclerViewBit = Bitmap.createBitmap(recyclerViewBit, 0, recyclerView.getHeight()-termHeight, recyclerView.getWidth(), termHeight);
                                        ScrollShotThread.this.running = false;
                                    } else {
                                        if (ScrollShotThread.this.count == 10) {
                                            ScrollShotThread.this.running = false;
                                        }
                                    }
                                }
                                if (ScrollShotThread.this.running) {
                                    View lastChild = recyclerView.getChildAt(recyclerView.getChildCount()-1);
                                    lastChild.getLocationOnScreen(lastVisibleChildLocation);
                                    // Same visible-height measure of the last child as in the list
                                    // routine, stored as 0 when the child is fully shown.
                                    lastVisibleRecyclerView[1] = recyclerListViewLocation[1] + recyclerView.getHeight() - lastVisibleChildLocation[1];
                                    if (lastVisibleRecyclerView[1] == lastChild.getHeight()){
                                        lastVisibleRecyclerView[1] = 0;
                                    }
                                    lastVisibleRecyclerView[0] = recyclerView.getLayoutManager().getPosition(lastChild);

                                }
                                String filePath = saveBitmapAsJpeg(recyclerViewBit, screenshotDir.getPath(), DeviceState.createFileName() + ".JPG", 100);
                                imageList.add(filePath);
                                SessionState.getInstance().logEvent(SessionState.scrollScreenEvent, (ScrollShotThread.this.count + 1) + "장 수집 완료!");
                            } catch (Exception e) {
                                e.printStackTrace();
                                ErrorReporter.reportException("getRecyclerViewScreenShot in", e);
                            }

                        }
                    };
                    recyclerView.post(scrollAndCapture);

                    Thread.sleep(3000);
                    this.count = this.count + 1;

                    if (this.count == 10) {
                        running = false;
                    }

                    screenShotSink.setImagePaths(imageList);

                }
            } catch (Exception e) {
                e.printStackTrace();
                ErrorReporter.reportException("getRecyclerViewScreenShot", e);
            }
        }

        @Override
        public void run() {
            super.run();
            try {
                // The sink is looked up by the scroll view's identity hash code, so it must have
                // been registered under that same object.
                final View scrollView = CurrentScreenTracker.getInstance().getScrollView();
                final int scrollViewHashCode = System.identityHashCode(scrollView);
                final ScreenshotSink sink = CurrentScreenTracker.getInstance().getScreenshotSink(scrollViewHashCode);

                // The routine runs on this thread and returns only when its loop ends, so the sink
                // is posted after capture finishes. A scroll view of another type skips capture,
                // but the sink is still posted.
                if (sink != null && scrollView != null) {
                    if (scrollView instanceof ListView) {
                        scrollListView(sink, (ListView) scrollView);
                    } else if (scrollView instanceof RecyclerView) {
                        scrollRecyclerView(sink, (RecyclerView) scrollView);
                    } else if (scrollView instanceof NestedScrollView) {
                        scrollNestedScrollView(sink, (NestedScrollView) scrollView);
                    }
                    // 수집된 스크린샷 전송
                    EventBus.getInstance().post(129, sink);
                }
            } catch (Exception e) {
                ErrorReporter.reportException("getScrollScreenShot", e);
            }
        }
    }
}
