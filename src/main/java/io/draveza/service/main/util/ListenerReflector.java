/*
 * Reads private fields of Android framework objects through reflection to find out whether a View
 * carries listeners other than ForwardingTouchListener, to fetch a view's touch or scroll
 * listener, and to get a menu item's data text. Listener checks first read View.mListenerInfo and
 * then a named field on that object. A missing or unreadable field is reported through
 * ErrorReporter and treated as absent, giving null or false. Separate checks use Class.forName to
 * test whether androidx RecyclerView, ViewPager and ViewCompat can be loaded, and most of them log
 * a setup hint when they cannot.
 */
package io.draveza.service.main.util;

import android.util.Log;
import android.view.View;
import android.widget.AbsListView;

import io.draveza.service.main.listener.ForwardingTouchListener;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 리플렉션으로 View의 리스너 정보와 라이브러리 존재여부를 조회
 */

public class ListenerReflector {
    /**
     * Read from the object held in View.mListenerInfo; the first listener found that is not a
     * ForwardingTouchListener ends the search.
     */
    private static String[] clickListenerFields = new String[]{"mOnClickListener", "mOnTouchListener", "mOnLongClickListener"};
    private static String touchListenerField = "mOnTouchListener";
    private static String[] itemDataFields = new String[]{"mItemData"};

    /**
     * Returns the toString of the last non-null field named in itemDataFields, or an empty string
     * if there is none. The field is looked up only on the object's own runtime class, so a field
     * declared in a superclass is not found and is reported as an error.
     */
    public static String getMenuItemTitle(Object menuItemImpl) {
        String itemTitle = "";
        try {
            for (int i = 0; i < ListenerReflector.itemDataFields.length; i++) {
                Object itemData = getFieldObject(menuItemImpl, ListenerReflector.itemDataFields[i]);
                if (itemData != null) {
                    itemTitle = itemData.toString();
                }
            }

        } catch (Exception e) {
            ErrorReporter.reportException("getMenuItemTitle", e);
        }
        return itemTitle;
    }

    /**
     * True as soon as the click, touch or long-click listener is set to anything other than a
     * ForwardingTouchListener. Those wrappers are skipped, so a view whose only listener is one of
     * them gives false, and so does a missing listener info or a reflection error.
     */
    public static boolean hasCustomListener(View view) {
        try {
            Object mListenerInfo = getViewFieldObject(view, "mListenerInfo");
            if (mListenerInfo != null) {
                for (int i = 0; i < ListenerReflector.clickListenerFields.length; i++) {
                    Object customListener = getFieldObject(mListenerInfo, ListenerReflector.clickListenerFields[i]);
                    if (customListener != null) {
                        if (customListener instanceof ForwardingTouchListener){
                            continue;
                        } else {
                            return true;
                        }
                    }
                }
                return false;
            }
        } catch (Exception e) {
            ErrorReporter.reportException("checkListener", e);
        }
        return false;
    }

    /**
     * Same test as hasCustomListener, but only the touch listener field is checked.
     */
    public static boolean hasCustomTouchListener(View view) {
        try {
            Object mListenerInfo = getViewFieldObject(view, "mListenerInfo");
            if (mListenerInfo != null) {
                Object customListener = getFieldObject(mListenerInfo, ListenerReflector.touchListenerField);
                if (customListener != null) {
                    if (customListener instanceof ForwardingTouchListener) {
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportException("checkListener", e);
        }
        return false;
    }

    /**
     * Returns the view's own touch listener, or null when there is none, when it is a
     * ForwardingTouchListener, or when the field cannot be read.
     */
    public static View.OnTouchListener getCustomTouchListener(View view) {
        try {
            Object mListenerInfo = getViewFieldObject(view, "mListenerInfo");
            if (mListenerInfo != null) {
                Object touchListener = getFieldObject(mListenerInfo, ListenerReflector.touchListenerField);
                if (touchListener != null) {
                    if (touchListener instanceof View.OnTouchListener && !(touchListener instanceof ForwardingTouchListener)) {
                        return (View.OnTouchListener)touchListener;
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportException("checkListener", e);
        }
        return null;
    }

    /**
     * getDeclaredField searches only target's runtime class, and setAccessible lets private fields
     * be read. Any failure, including a null target, is reported under getFieldObject and gives
     * null.
     */
    private static Object getFieldObject(Object target, String fieldName) {
        Object result = null;
        try {
            final Field field = target.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            result = field.get(target);
        } catch (Exception e) {
            ErrorReporter.reportException("getFieldObject", e );
        }
        return result;
    }

    private static Object getViewFieldObject(View view, String fieldName) {
        Object result = null;
        try {
            // The field is looked up on android.view.View itself, so reading it works for any View
            // subclass.
            Class<?> targetClass = Class.forName("android.view.View");
            final Field field = targetClass.getDeclaredField(fieldName);
            field.setAccessible(true);
            result = field.get(view);
        } catch (Exception e) {
            ErrorReporter.reportException("getViewFieldObject", e);
        }

        return result;
    }

    /**
     * Reads AbsListView.mOnScrollListener through reflection. If targetView is not an AbsListView,
     * Field.get throws IllegalArgumentException, which is reported and gives null. A missing field
     * is reported under the tag with " no such" added.
     */
    public static AbsListView.OnScrollListener getScrollChangeListener(Object targetView) {
        AbsListView.OnScrollListener result = null;
        final String TAG = "getScrollChangeListener";
        try {
            Class<?> target = Class.forName("android.widget.AbsListView");
            final Field field = target.getDeclaredField("mOnScrollListener");
            field.setAccessible(true);
            result = (AbsListView.OnScrollListener) field.get(targetView);
            return result;
        } catch (NoSuchFieldException noSuchFieldException) {
            ErrorReporter.reportException(TAG + " no such", noSuchFieldException);
            return null;
        } catch (Exception e) {
            ErrorReporter.reportException(TAG, e);
            return null;
        }
    }

    public static boolean hasRecyclerViewClass() {
        try {
            // Class.forName throws when the class cannot be loaded instead of returning null, so
            // the result depends only on whether loading succeeds; unlike hasRecyclerView, this
            // version logs nothing.
            if(Class.forName("androidx.recyclerview.widget.RecyclerView") != null) {
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    public static boolean hasRecyclerView() {
        try {
            if (Class.forName("androidx.recyclerview.widget.RecyclerView") != null) {
                return true;
            }
        } catch (Exception ignored) {}


        Log.e("DravezaLog","You need v7 support library recyclerview or proGuard exception setting");
        return false;
    }



    public static boolean hasViewPager() {
        try {
            Class<?> viewPagerClass = Class.forName("androidx.viewpager.widget.ViewPager");
            // getMethods includes inherited public methods, so a public addOnPageChangeListener on
            // a superclass also counts.
            Method[] methods = viewPagerClass.getMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals("addOnPageChangeListener")) {
                    return true;
                }
            }
        } catch (Exception e) {
            // If the class cannot be loaded, the method returns false here without logging; the
            // hint below is logged only when the class loads but lacks the method.
            return false;
        }

        Log.e("DravezaLog", "You need v4 support library or proGuard exception setting in order to use Draveza's ViewPager");

        return false;
    }

    public static boolean hasViewCompat() {
        try {
            if (Class.forName("androidx.core.view.ViewCompat") != null) {
                return true;
            }
        } catch (Exception ignored) {}


        Log.e("DravezaLog", "You need v4 support library or proGuard exception setting in order to use Draveza's getManualScreenMode function");
        return false;
    }

    public static View.AccessibilityDelegate getAccessibilityDelegate(View view) {
        View.AccessibilityDelegate returnValue = null;
        try {
            // getMethod on the runtime class finds the public getter wherever it is declared.
            Method getter = view.getClass().getMethod("getAccessibilityDelegate");
            returnValue = (View.AccessibilityDelegate) getter.invoke(view);
        } catch (NoSuchMethodException e) {

        } catch (IllegalAccessException e) {

        } catch (InvocationTargetException e) {

        }

        // Null when the method is not found or the call fails.
        return returnValue;
    }
}
