/*
 * RootLayout is a ConstraintLayout that sizes a console area with four guidelines and watches
 * touches for a recovery gesture. Each constructor reads the display size and the stored console
 * fractions, writing defaults of 1 and 0.5 to preferences when they are missing. Attaching to the
 * window finds the guidelines and applies those fractions. Every first touch posts a
 * UserInteractionEvent. Mouse clicks and multi-finger touches are then mapped to screen corners by
 * zoneAt, and a matching pattern sends a local START_RECOVERY broadcast. The two touch handlers
 * and the timer thread share the gestureActive and gestureTimer fields.
 */
package com.mivonia.velnonor.client.modes.display.views;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.digitalpixel.client.R;
import com.mivonia.velnonor.client.VelnonorApplication;

import java.util.Timer;
import java.util.TimerTask;

import unnamed.AsyncLogger;
import org.greenrobot.eventbus.EventBus;
import unnamed.LoggerConfig;
import unnamed.UserInteractionEvent;

public class RootLayout extends ConstraintLayout {

  /**
   * Full display size in pixels, read once at construction, and the base for the corner zones in
   * zoneAt.
   */
  private final int screenHeight;
  private final int screenWidth;
  private final AsyncLogger log;
  /**
   * Fractions from 0 to 1 of this layout's width and height, kept so that each attach reapplies
   * the latest values.
   */
  private float consoleWidth;
  private float consoleHeight;
  private Guideline leftGuideline;
  private Guideline rightGuideline;
  private Guideline topGuideline;
  private Guideline bottomGuideline;
  /**
   * Disarms the gesture 3000 ms after arming. Its task writes gestureActive from the timer's own
   * thread, not the UI thread.
   */
  private Timer gestureTimer = null;
  private boolean gestureActive = false;

  public RootLayout(Context context) {
    super(context);
    // Acquire screen dimensions
    DisplayMetrics metrics = new DisplayMetrics();
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    wm.getDefaultDisplay().getMetrics(metrics);
    screenHeight = metrics.heightPixels;
    screenWidth = metrics.widthPixels;
    // Leave editor with default values if this layout is only in the editor
    if (isInEditMode()) {
      log = null;
      return;
    }
    // Normal view
    consoleWidth = VelnonorApplication.preferences.getFloat("consoleWidth", -1f);
    // -1 marks a missing key. The default is then written back so later reads find a stored value.
    if (consoleWidth == -1f) {
      consoleWidth = 1f;
      VelnonorApplication.preferences.edit().putFloat("consoleWidth", 1f).apply();
    }
    consoleHeight = VelnonorApplication.preferences.getFloat("consoleHeight", -1f);
    if (consoleHeight == -1f) {
      consoleHeight = 0.5f;
      VelnonorApplication.preferences.edit().putFloat("consoleHeight", 0.5f).apply();
    }
    log = LoggerConfig.getLogger(RootLayout.class);
  }

  /**
   * Same setup as the one-argument constructor. It is repeated because the final fields must be
   * assigned in each constructor.
   */
  public RootLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Acquire screen dimensions
    DisplayMetrics metrics = new DisplayMetrics();
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    wm.getDefaultDisplay().getMetrics(metrics);
    screenHeight = metrics.heightPixels;
    screenWidth = metrics.widthPixels;
    // Leave editor with default values if this layout is only in the editor
    if (isInEditMode()) {
      log = null;
      return;
    }
    // Normal view
    consoleWidth = VelnonorApplication.preferences.getFloat("consoleWidth", -1f);
    if (consoleWidth == -1f) {
      consoleWidth = 1f;
      VelnonorApplication.preferences.edit().putFloat("consoleWidth", 1f).apply();
    }
    consoleHeight = VelnonorApplication.preferences.getFloat("consoleHeight", -1f);
    if (consoleHeight == -1f) {
      consoleHeight = 0.5f;
      VelnonorApplication.preferences.edit().putFloat("consoleHeight", 0.5f).apply();
    }
    log = LoggerConfig.getLogger(RootLayout.class);
  }

  /**
   * Same setup as the other constructors, for style-attribute inflation.
   */
  public RootLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Acquire screen dimensions
    DisplayMetrics metrics = new DisplayMetrics();
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    wm.getDefaultDisplay().getMetrics(metrics);
    screenHeight = metrics.heightPixels;
    screenWidth = metrics.widthPixels;
    // Leave editor with default values if this layout is only in the editor
    if (isInEditMode()) {
      log = null;
      return;
    }
    // Normal view
    consoleWidth = VelnonorApplication.preferences.getFloat("consoleWidth", -1f);
    if (consoleWidth == -1f) {
      consoleWidth = 1f;
      VelnonorApplication.preferences.edit().putFloat("consoleWidth", 1f).apply();
    }
    consoleHeight = VelnonorApplication.preferences.getFloat("consoleHeight", -1f);
    if (consoleHeight == -1f) {
      consoleHeight = 0.5f;
      VelnonorApplication.preferences.edit().putFloat("consoleHeight", 0.5f).apply();
    }
    log = LoggerConfig.getLogger(RootLayout.class);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The guidelines must be descendants with these ids. If one is absent, applyGuidePercents
    // fails on a null reference.
    leftGuideline = findViewById(R.id.left_guideline);
    rightGuideline = findViewById(R.id.right_guideline);
    topGuideline = findViewById(R.id.top_guideline);
    bottomGuideline = findViewById(R.id.bottom_guideline);
    // Applied here rather than in a constructor because applyGuidePercents does nothing while the
    // view is detached.
    applyGuidePercents(consoleWidth, consoleHeight);
  }

  @Override
  protected void onDetachedFromWindow() {
    // Cancelling stops any pending timeout so no timer task runs after detach. gestureActive keeps
    // whatever value it had.
    if (gestureTimer != null) {
      gestureTimer.cancel();
      gestureTimer.purge();
    }
    super.onDetachedFromWindow();
  }

  /**
   * Both values must lie within 0 to 1, or an IllegalArgumentException is thrown. While detached,
   * it returns without storing them. Example: width 0.6 and height 0.4 place the console across
   * the left 60% and the top 40%.
   */
  public void applyGuidePercents(float width, float height) {
    // Validate parameters
    if (width < 0 || width > 1) {
      throw new IllegalArgumentException("Invalid width value: " + width);
    }
    if (height < 0 || height > 1) {
      throw new IllegalArgumentException("Invalid height value: " + height);
    }
    // Can only apply changes to an attached view
    if (isAttachedToWindow()) {
      // Update left guide first (should be zero)
      LayoutParams leftParams = (LayoutParams) leftGuideline.getLayoutParams();
      leftParams.guidePercent = 0;
      leftGuideline.setLayoutParams(leftParams);
      // Update right guide second (defines maximum width)
      LayoutParams rightParams = (LayoutParams) rightGuideline.getLayoutParams();
      rightParams.guidePercent = width;
      rightGuideline.setLayoutParams(rightParams);
      consoleWidth = width;
      // Update top guide first (should be zero)
      LayoutParams topParams = (LayoutParams) topGuideline.getLayoutParams();
      topParams.guidePercent = 0;
      topGuideline.setLayoutParams(topParams);
      // Update bottom guide second (defines max height)
      LayoutParams bottomParams = (LayoutParams) bottomGuideline.getLayoutParams();
      bottomParams.guidePercent = height;
      bottomGuideline.setLayoutParams(bottomParams);
      consoleHeight = height;
      // Force refresh
      requestLayout();
    }
  }

  /**
   * Splits the screen into quarters. Example on 1080x1920: y < 480 with x < 270 gives UPPER_LEFT,
   * and y < 480 with x > 810 gives UPPER_RIGHT. y > 1440 gives the lower zones in the same way.
   * Exact boundary values and the middle band give OTHER.
   */
  private TouchZone zoneAt(float x, float y) {
    if (y < 0.25f * screenHeight) {
      if (x < 0.25f * screenWidth) {
        return TouchZone.UPPER_LEFT;
      } else if (x > 0.75f * screenWidth) {
        return TouchZone.UPPER_RIGHT;
      } else {
        return TouchZone.OTHER;
      }
    } else if (y > 0.75f * screenHeight) {
      if (x < 0.25f * screenWidth) {
        return TouchZone.LOWER_LEFT;
      } else if (x > 0.75f * screenWidth) {
        return TouchZone.LOWER_RIGHT;
      } else {
        return TouchZone.OTHER;
      }
    } else {
      return TouchZone.OTHER;
    }
  }

  @Override
  public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
    // Announce any touch on the event bus
    if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
      EventBus.getDefault().post(new UserInteractionEvent());
      // See if this is the start of a mouse gesture first, so it can preempt other handlers
      if (ev.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE) {
        if (handleSingleTouch(ev.getX(), ev.getY())) {
          return true;
        }
      }
    } else if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
      if (handleMultiTouch(ev)) {
        return true;
      }
    }
    // If event not otherwise consumed, allow dispatch to children
    try {
      return super.dispatchTouchEvent(ev);
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  private boolean handleMultiTouch(MotionEvent ev) {
    // Acts only as the second finger lands with exactly two down. Pointer index 0 is the first
    // finger and index 1 is the second.
    if (ev.getPointerCount() == 2 && ev.getActionIndex() == 1) {
      // Two-finger gesture: upper pair arms it, lower pair fires it
      TouchZone firstFinger = zoneAt(ev.getX(0), ev.getY(0));
      TouchZone secondFinger = zoneAt(ev.getX(1), ev.getY(1));
      // If we touched the upper-left and upper-right, arm the gesture
      if (firstFinger == TouchZone.UPPER_LEFT && secondFinger == TouchZone.UPPER_RIGHT) {
        // Touching the upper pair again while armed restarts the 3-second window. A cancelled
        // Timer cannot schedule new tasks, so a fresh one is built.
        if (gestureActive) {
          if (gestureTimer != null) {
            // Reset existing gesture timer.
            gestureTimer.cancel();
            gestureTimer.purge();
            gestureTimer = new Timer("ClientLayoutGestureTimer");
            gestureTimer.schedule(new TimerTask() {
              @Override
              public void run() {
                gestureActive = false;
                log.debug("Recovery gesture timed out.");
              }
            }, 3000);
          }
        } else {
          // Start timer when first pair detected
          log.debug("Recovery gesture started.");
          gestureActive = true;
          gestureTimer = new Timer("ClientLayoutGestureTimer");
          gestureTimer.schedule(new TimerTask() {
            @Override
            public void run() {
              gestureActive = false;
              log.debug("Recovery gesture timed out.");
            }
          }, 3000);
        }
      } else if (firstFinger == TouchZone.LOWER_LEFT &&
          secondFinger == TouchZone.LOWER_RIGHT && gestureActive) {
        // Fire if this is the second pair and gesture is armed
        log.debug("Recovery gesture finished.");
        // Cancel timer
        if (gestureTimer != null) {
          gestureTimer.cancel();
          gestureTimer.purge();
        }
        gestureActive = false;
        LocalBroadcastManager.getInstance(getContext())
            .sendBroadcast(new Intent("com.digitalpixel.client.START_RECOVERY"));
        return true;
      }
    } else if (ev.getPointerCount() == 4 && ev.getActionIndex() == 3) {
      // Four-finger gesture: one finger in each corner
      TouchZone firstFinger = zoneAt(ev.getX(0), ev.getY(0));
      TouchZone secondFinger = zoneAt(ev.getX(1), ev.getY(1));
      TouchZone thirdFinger = zoneAt(ev.getX(2), ev.getY(2));
      TouchZone fourthFinger = zoneAt(ev.getX(3), ev.getY(3));
      if (firstFinger == TouchZone.UPPER_LEFT &&
          secondFinger == TouchZone.UPPER_RIGHT &&
          thirdFinger == TouchZone.LOWER_LEFT &&
          fourthFinger == TouchZone.LOWER_RIGHT) {
        // Quadruple-touch in the correct format - do the gesture
        log.debug("Recovery gesture detected.");
        // Cancel existing timer
        if (gestureTimer != null) {
          gestureTimer.cancel();
          gestureTimer.purge();
        }
        gestureActive = false;
        LocalBroadcastManager.getInstance(getContext())
            .sendBroadcast(new Intent("com.digitalpixel.client.START_RECOVERY"));
        return true;
      }
    }
    return false;
  }

  /**
   * The mouse version of the gesture: a click in the upper-left arms it, and a lower-left click
   * within 3 s fires it. A click elsewhere while armed leaves the gesture armed.
   */
  private boolean handleSingleTouch(float x, float y) {
    TouchZone zone = zoneAt(x, y);
    if (gestureActive) {
      if (zone == TouchZone.LOWER_LEFT) {
        // Intercept lower-left touch, begin recovery
        log.debug("Recovery gesture finished.");
        // Cancel existing timer
        if (gestureTimer != null) {
          gestureTimer.cancel();
          gestureTimer.purge();
        }
        gestureActive = false;
        LocalBroadcastManager.getInstance(getContext())
            .sendBroadcast(new Intent("com.digitalpixel.client.START_RECOVERY"));
        return true;
      }
    } else {
      if (zone == TouchZone.UPPER_LEFT) {
        // First touch in the upper-left arms the gesture
        log.debug("Recovery gesture started.");
        gestureActive = true;
        // The timer is only created from the unarmed state, so no earlier timer is still pending
        // here.
        gestureTimer = new Timer("ClientLayoutGestureTimer");
        gestureTimer.schedule(new TimerTask() {
          @Override
          public void run() {
            gestureActive = false;
            log.debug("Recovery gesture timed out.");
          }
        }, 3000);
      }
    }
    return false;
  }

  /**
   * OTHER covers the middle bands and the top and bottom edge centres, which match no gesture.
   */
  enum TouchZone {
    UPPER_LEFT, UPPER_RIGHT, LOWER_LEFT, LOWER_RIGHT, OTHER
  }

}
