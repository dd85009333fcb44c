/*
 * Shows a small image button in its own application window over an Activity and passes taps on to
 * native code. Constructing a FloatButton with an Activity context schedules, on the UI thread, a
 * lookup of the drawable by name, an ImageView inside this layout, and the adding of the layout to
 * the Activity's WindowManager. A static weak reference tracks the last button shown, so
 * removeView can take it down without keeping the Activity alive; a tap removes the window, then
 * calls the native closeclik.
 */
package com.google.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class FloatButton extends FrameLayout {
    // Constants
    private static final float ICON_SIZE_DP = 50f;
    /**
     * Looked up as a drawable in the app's own package; if no such resource exists, getIdentifier
     * returns 0.
     */
    private static final String DEFAULT_ICON_NAME = "bac";

    // State variables
    private String iconResName = DEFAULT_ICON_NAME;
    private View.OnClickListener clickListener;
    private final int iconSizePx;
    /**
     * Static and single, so showing a second button overwrites it and removeView only reaches the
     * newest one.
     */
    private static WeakReference<FloatButton> currentButton;

    // Constructors
    public FloatButton(Context context) {
        this(context, null);
    }

    public FloatButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.iconSizePx = dpToPx(ICON_SIZE_DP);
        // The constructor attaches the button itself; with a non-Activity context nothing is
        // shown.
        scheduleAttach();
    }

    private void scheduleAttach() {
        try {
            final Context context = getContext();
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(() -> {
                    if (context instanceof Activity) {
                        showOnActivity((Activity) context);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showOnActivity(Activity activity) {
        try {
            // Get resource ID
            int resourceId = activity.getResources().getIdentifier(
                    iconResName,
                    "drawable",
                    activity.getPackageName()
            );

            // Create and configure ImageView
            ImageView imageView = new ImageView(activity);
            imageView.setImageResource(resourceId);

            // Set click listener
            clickListener = v -> {
                removeFromWindow();
                onButtonClicked();
            };
            imageView.setOnClickListener(clickListener);

            // Set layout parameters
            LayoutParams params = new LayoutParams(iconSizePx, iconSizePx);
            // Both margins are one icon size, and the wrap-content window includes them, so the
            // window is twice the icon. At density 2.0 the icon is 100 px, the window 200 px
            // square, and the image sits at (100, 100).
            params.leftMargin = iconSizePx;
            params.topMargin = iconSizePx;

            // Add views to layout
            addView(imageView, params);

            // Create window layout parameters
            WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            // Anchors the window to the top-left corner.
            windowParams.gravity = Gravity.LEFT | Gravity.TOP;

            // Add to window manager
            WindowManager windowManager = activity.getWindowManager();
            windowManager.addView(this, windowParams);

            // Save weak reference
            currentButton = new WeakReference<>(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onButtonClicked() {
        Context context = getContext();
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.runOnUiThread(() -> {
                // Handle button click
                closeclik();
            });
        }
    }

    private void removeFromWindow() {
        Context context = getContext();
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.runOnUiThread(() -> {
                try {
                    WindowManager windowManager = activity.getWindowManager();
                    windowManager.removeView(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    public static void removeView() {
        if (currentButton != null) {
            FloatButton button = currentButton.get();
            if (button != null) {
                Context context = button.getContext();
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    activity.runOnUiThread(() -> {
                        try {
                            WindowManager windowManager = activity.getWindowManager();
                            windowManager.removeView(button);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
            }
            // Cleared at once, even though the removal itself may be posted, so a second call does
            // nothing.
            currentButton.clear();
            currentButton = null;
        }
    }

    private int dpToPx(float dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 50 dp at density 2.625 gives 131.25 + 0.5 = 131.75,
        // truncated to 131.
        return (int) (dp * density + 0.5f);
    }

    private native void closeclik();
}
