/*
 * Floating overlay window managed through WindowManager. The constructor inflates the given
 * layout, adds the view as a system-level window, starts orientation listeners and acquires a
 * screen wake lock; destroy undoes all of that once. Type 1 makes a non-touchable window that
 * shows an info text, and type 2 a touchable one whose button sends message 5 to the supplied
 * Handler. Layout changes and sensor orientation changes all funnel into updateRotation. It
 * reports the display orientation index to the application, or tears the overlay down when it is
 * hidden and the core service is not running.
 */
package com.lanravex.android.arc.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanravex.android.arc.R;
import com.lanravex.android.arc.RemoteControlApplication;
import com.lanravex.android.arc.util.PermissionChecker;
import com.lanravex.android.arc.util.RotationHelper;

import org.apache.log4j.Logger;

public class OverlayLayout extends RelativeLayout {

    private static final Logger LOG = Logger.getLogger(OverlayLayout.class);

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private OrientationEventListener orientationListener;
    private OnGlobalLayoutListener layoutListener;
    private RemoteControlApplication app;
    private int type;
    private int layoutResId;
    private Handler handler;
    private boolean destroyed;
    private boolean attached;

    private TextView infoText;
    private TextView infoButton;

    /**
     * -1 means no orientation has been reported yet, so the first updateRotation always forwards
     * one.
     */
    private int rotation = -1;

    /**
     * Below SDK 16 the older removeGlobalOnLayoutListener name is used; newer versions use
     * removeOnGlobalLayoutListener.
     */
    @TargetApi(16)
    public static void removeLayoutListener(View v, OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT < 16) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    public OverlayLayout(Context context, Handler handler, int layoutResId, int type) {
        super(context);

        this.app = (RemoteControlApplication) context.getApplicationContext();
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.handler = handler;
        this.type = type;
        this.layoutResId = layoutResId;

        // The constructor starts the whole lifecycle, so callers must pair each OverlayLayout with
        // a destroy call to release the window and the wake lock.
        setupListeners();
    }

    private void configureCenteredParams() {
        // The window wraps its content, and FLAG_NOT_TOUCHABLE with FLAG_NOT_FOCUSABLE lets
        // touches and key input pass through to whatever lies beneath.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                com.lanravex.android.arc.core.pointer.WindowTypeUtils.getWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY),
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        // On Android P and later the window may also extend into the display cutout on short
        // edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // Anchored to the bottom-right corner of the screen.
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
    }

    private void configureFocusableParams() {
        requestFocus();
        setFocusableInTouchMode(true);
        setFocusable(true);

        // Unlike type 1, this leaves out FLAG_NOT_TOUCHABLE so the info button can receive taps,
        // while FLAG_NOT_TOUCH_MODAL passes touches outside the window to the windows behind it.
        layoutParams = new WindowManager.LayoutParams(
                android.view.WindowManager.LayoutParams.WRAP_CONTENT,
                android.view.WindowManager.LayoutParams.WRAP_CONTENT,
                com.lanravex.android.arc.core.pointer.WindowTypeUtils.getWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT),
                android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                android.graphics.PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
    }

    private void inflateLayout() {
        // Inflates into this layout, so v is this view and both lookups search the inflated
        // children; the layout must contain textview_info and btn_info.
        View v = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResId, this);
        infoText = v.findViewById(R.id.textview_info);
        infoButton = v.findViewById(R.id.btn_info);

        if (type == 2) {
            infoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Message 5 is sent to the owner's Handler only from a type 2 overlay's
                    // button.
                    handler.sendEmptyMessage(5);
                }
            });
        }
    }

    private void updateRotation() {
        // Runs from all three listeners; once destroy has run, later calls that reach destroy
        // again return at once.
        if (!isShown() && (app.getCoreService() == null || !app.getCoreService().isRunning())) {
            // seems like overlay is not active, so close overlay
            LOG.warn("force unloaded.");
            destroy();
            return;
        }

        int newOrientation = RotationHelper.getOrientationIndex(getContext());
        // Only a change of the orientation index is forwarded. For example, rotating from index 0
        // to 1 calls setCoreRotation(1) once, and further callbacks at 1 do nothing.
        if (rotation == -1 || (rotation != newOrientation)) {
            rotation = newOrientation;
            app.setCoreRotation(rotation);
        }
    }

    protected void attachToWindow() {
        if (type == 1) {
            configureCenteredParams();
        } else if (type == 2) {
            configureFocusableParams();
        }

        // Without overlay permission the window is not added and attached stays false, so destroy
        // skips removeView.
        if (PermissionChecker.canDrawOverlays(app)) {
            windowManager.addView(this, layoutParams);
            attached = true;
        }
    }

    protected void setupListeners() {
        // listen for rotation changes through global layout, layout change
        // and orientation callbacks
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateRotation();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    updateRotation();
                }
            });
        }

        // Sensor-based callbacks fire on physical rotation even when no layout pass happens; they
        // run only if the device can detect orientation.
        orientationListener = new OrientationEventListener(app, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                updateRotation();
            }
        };

        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }

        // Order matters: the views must be inflated before attachToWindow adds the window, and the
        // listeners are registered first so the window's first layout already reports rotation.
        inflateLayout();

        attachToWindow();

        // SCREEN_DIM_WAKE_LOCK keeps the screen on, at least dimmed, while the overlay exists;
        // ON_AFTER_RELEASE resets the user-activity timer when destroy releases the lock.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                getClass().getSimpleName());
        wakeLock.acquire();
    }

    public void destroy() {
        // The destroyed flag makes repeated calls, including those from updateRotation, do
        // nothing.
        if (destroyed) return;

        destroyed = true;
        if (orientationListener != null) {
            orientationListener.disable();
        }

        if (layoutListener != null) {
            removeLayoutListener(this, layoutListener);
        }

        if (wakeLock != null) {
            wakeLock.release();
        }

        // removeView is called only for a window that attachToWindow actually added.
        if (attached) {
            windowManager.removeView(this);
            attached = false;
        }

        removeAllViews();
    }

    /**
     * Shows the whole overlay and then exactly one of the two child views, chosen by type.
     */
    public void show() {
        super.setVisibility(VISIBLE);
        if (type == 1) {
            infoButton.setVisibility(GONE);
            infoText.setVisibility(VISIBLE);
        } else if (type == 2) {
            infoText.setVisibility(GONE);
            infoButton.setVisibility(VISIBLE);
        }
    }

    public int getType() {
        return type;
    }

    /**
     * Only delegates to RelativeLayout; rotation tracking relies on the listeners, not on this
     * override.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
