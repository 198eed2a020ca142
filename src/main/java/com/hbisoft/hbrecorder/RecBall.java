/*
 * Shows one floating overlay control per process, since all state is static. showIfEnabled()
 * builds one FrameLayout holding a collapsed ball and a hidden pill, adds it as an overlay window,
 * and starts a main-thread ticker that refreshes the elapsed-time label every 250 ms. Touches on
 * the root either drag the window or, on a plain tap, swap ball and pill. The pill's pause button
 * flips the paused state, banks elapsed time and runs the pause or resume callback, while stop
 * only runs its callback. hide() stops the ticker, removes the window and clears references so a
 * later showIfEnabled() can build again.
 */
package com.hbisoft.hbrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.IntUnaryOperator;

/**
 * Draggable "recording ball" that sits over the recording so it can also be
 * paused and stopped without bringing the app forward. Uses an
 * overlay window (SYSTEM_ALERT_WINDOW). Tap the ball to expand a pause/stop
 * pill; drag it to move. Pause, resume and stop run the given callbacks.
 */
public class RecBall {

    private static WindowManager wm;
    private static FrameLayout root;
    private static LinearLayout pillView;
    private static View collapsedView;
    private static TextView timeText;
    private static TextView playText;
    private static View pauseBars;
    /**
     * Set by togglePause() and read by updateTime() to freeze the clock.
     */
    private static boolean paused;
    private static boolean expanded;
    private static Handler handler;
    private static Runnable ticker;
    /**
     * elapsedRealtime() in ms when the current running segment began; it is monotonic, so
     * wall-clock changes don't affect the timer.
     */
    private static long segStart;
    /**
     * Milliseconds from finished running segments; the displayed time is accrued plus the open
     * segment.
     */
    private static long accrued;
    private static Runnable onPause, onResume, onStop;

    /** Shows the ball only if the user enabled it and can draw overlays. No-op otherwise. */
    public static void showIfEnabled(final Context ctx, final Runnable p, final Runnable r, final Runnable s) {
        SharedPreferences prefs = ctx.getSharedPreferences("zalvoza_rec", Context.MODE_PRIVATE);
        // Defaults to true, so the ball shows unless the preference was explicitly turned off.
        if (!prefs.getBoolean("floating", true)) return;
        if (!Settings.canDrawOverlays(ctx)) return;
        // A non-null root means the ball is already showing; the call is ignored, and the first
        // callbacks are kept.
        if (root != null) return;

        onPause = p; onResume = r; onStop = s;
        paused = false; expanded = false;
        // The timer restarts from zero on every new show.
        accrued = 0; segStart = SystemClock.elapsedRealtime();

        final float d = ctx.getResources().getDisplayMetrics().density;
        // Converts dp to pixels, e.g. 52 dp at density 2.75 rounds to 143 px.
        final IntUnaryOperator px = v -> Math.round(v * d);

        wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        root = new FrameLayout(ctx);

        // ---- collapsed ball: dark disc + red recording dot
        FrameLayout ball = new FrameLayout(ctx);
        GradientDrawable ballBg = new GradientDrawable();
        ballBg.setShape(GradientDrawable.OVAL);
        ballBg.setColor(0xD9161C22);
        ball.setBackground(ballBg);
        View recDot = new View(ctx);
        GradientDrawable dotBg = new GradientDrawable();
        dotBg.setShape(GradientDrawable.OVAL);
        dotBg.setColor(0xFFFF3B30);
        dotBg.setStroke(px.applyAsInt(2), 0xFFFFFFFF);
        recDot.setBackground(dotBg);
        FrameLayout.LayoutParams rdp = new FrameLayout.LayoutParams(px.applyAsInt(20), px.applyAsInt(20));
        rdp.gravity = Gravity.CENTER;
        ball.addView(recDot, rdp);
        collapsedView = ball;
        root.addView(ball, new FrameLayout.LayoutParams(px.applyAsInt(52), px.applyAsInt(52)));

        // ---- expanded pill: [●] 00:00 [❚❚] [■]
        LinearLayout pill = new LinearLayout(ctx);
        pill.setOrientation(LinearLayout.HORIZONTAL);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable pillBg = new GradientDrawable();
        pillBg.setColor(0xD9161C22);
        pillBg.setCornerRadius(px.applyAsInt(26));
        pill.setBackground(pillBg);
        int padB = px.applyAsInt(6);
        pill.setPadding(px.applyAsInt(12), padB, px.applyAsInt(8), padB);

        // rec dot
        View rd = new View(ctx);
        GradientDrawable rdBg = new GradientDrawable();
        rdBg.setShape(GradientDrawable.OVAL);
        rdBg.setColor(0xFFFF3B30);
        rd.setBackground(rdBg);
        pill.addView(rd, new LinearLayout.LayoutParams(px.applyAsInt(10), px.applyAsInt(10)));

        // elapsed time
        timeText = new TextView(ctx);
        timeText.setTextColor(0xFFFFFFFF);
        timeText.setTextSize(13);
        timeText.setTypeface(timeText.getTypeface(), Typeface.BOLD);
        // Placeholder until the first tick runs.
        timeText.setText("00:00");
        // A minimum width of 46 dp with centered text keeps the label's width steady as the digits
        // change.
        timeText.setMinWidth(px.applyAsInt(46));
        timeText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tp.leftMargin = px.applyAsInt(8);
        pill.addView(timeText, tp);

        // pause button (hosts the two bars + a play glyph, toggled visible)
        FrameLayout pauseArea = new FrameLayout(ctx);
        pauseArea.setPadding(px.applyAsInt(8), padB, px.applyAsInt(8), padB);
        LinearLayout bars = new LinearLayout(ctx);
        bars.setOrientation(LinearLayout.HORIZONTAL);
        View b1 = new View(ctx); b1.setBackgroundColor(0xFFFFFFFF);
        View b2 = new View(ctx); b2.setBackgroundColor(0xFFFFFFFF);
        int bw = px.applyAsInt(3), bh = px.applyAsInt(14);
        bars.addView(b1, new LinearLayout.LayoutParams(bw, bh));
        LinearLayout.LayoutParams b2lp = new LinearLayout.LayoutParams(bw, bh);
        b2lp.leftMargin = px.applyAsInt(4);
        bars.addView(b2, b2lp);
        pauseBars = bars;
        FrameLayout.LayoutParams barsLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        barsLp.gravity = Gravity.CENTER;
        pauseArea.addView(bars, barsLp);
        playText = new TextView(ctx);
        playText.setText("▶");
        playText.setTextColor(0xFFFFFFFF);
        playText.setTextSize(13);
        // Hidden until paused; togglePause() swaps it with the two bars.
        playText.setVisibility(View.GONE);
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        plp.gravity = Gravity.CENTER;
        pauseArea.addView(playText, plp);
        // A clickable child consumes its own touches, so taps here neither drag the window nor
        // toggle expansion.
        pauseArea.setOnClickListener(v -> togglePause());
        pill.addView(pauseArea);

        // stop button (red square)
        FrameLayout stopArea = new FrameLayout(ctx);
        GradientDrawable stopBg = new GradientDrawable();
        stopBg.setColor(0xFFFF3B30);
        stopBg.setCornerRadius(px.applyAsInt(14));
        stopArea.setBackground(stopBg);
        View sq = new View(ctx); sq.setBackgroundColor(0xFFFFFFFF);
        FrameLayout.LayoutParams sqlp = new FrameLayout.LayoutParams(px.applyAsInt(11), px.applyAsInt(11));
        sqlp.gravity = Gravity.CENTER;
        stopArea.addView(sq, sqlp);
        // Stop only runs the callback; removing the ball is left to hide().
        stopArea.setOnClickListener(v -> { if (onStop != null) onStop.run(); });
        LinearLayout.LayoutParams stopLp = new LinearLayout.LayoutParams(px.applyAsInt(28), px.applyAsInt(28));
        stopLp.leftMargin = px.applyAsInt(2);
        pill.addView(stopArea, stopLp);

        // The view starts collapsed: only the ball is visible.
        pill.setVisibility(View.GONE);
        pillView = pill;
        root.addView(pill, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, px.applyAsInt(40)));

        // ---- window params (top-start anchored, placed near the right edge, wrap content)
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // TOP|START makes lp.x and lp.y pixel offsets from the top-left, which attachDrag() edits
        // directly; the window is also not focusable, so key input stays with the app beneath.
        lp.gravity = Gravity.TOP | Gravity.START;
        // For example, 1080 px wide at density 3 gives 1080 - 228 = 852; narrow screens clamp to
        // 0.
        lp.x = Math.max(0, ctx.getResources().getDisplayMetrics().widthPixels - px.applyAsInt(76));
        lp.y = px.applyAsInt(170);

        attachDrag(root, lp, d);
        // On failure root is reset, so a later call can try again, and no ticker is started.
        try { wm.addView(root, lp); } catch (Exception e) { root = null; return; }

        handler = new Handler(Looper.getMainLooper());
        ticker = new Runnable() { @Override public void run() {
            updateTime();
            // The null check stops re-posting once hide() has cleared the handler.
            if (handler != null) handler.postDelayed(this, 250);
        }};
        handler.post(ticker);
    }

    /** Moves the ball on touch (raw-pixel deltas — window coords are pixels) and
     *  toggles the pill on a plain tap. */
    private static void attachDrag(final View v, final WindowManager.LayoutParams lp, final float d) {
        v.setOnTouchListener(new View.OnTouchListener() {
            float rx, ry;          // touch-down raw coords
            int ox, oy;            // window position at touch-down
            boolean moved;
            @Override public boolean onTouch(View view, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        rx = e.getRawX(); ry = e.getRawY();
                        ox = lp.x; oy = lp.y; moved = false;
                        return true;
                    case MotionEvent.ACTION_MOVE: {
                        int dx = (int) (e.getRawX() - rx);
                        int dy = (int) (e.getRawY() - ry);
                        // The drag threshold is 6 dp, e.g. 18 px at density 3. Once passed, moved
                        // stays true for the rest of the gesture, so small jitter neither moves
                        // the ball nor blocks a tap.
                        if (Math.abs(dx) > 6 * d || Math.abs(dy) > 6 * d) moved = true;
                        if (moved) {
                            // The position is computed from the touch-down origin rather than by
                            // adding up deltas, so rounding does not drift.
                            lp.x = ox + dx;
                            lp.y = oy + dy;
                            // Failures are ignored, e.g. when the window has already been removed.
                            try { wm.updateViewLayout(root, lp); } catch (Exception ignored) {}
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                        // Only a gesture that never passed the threshold counts as a tap.
                        if (!moved) toggleExpand();
                        return true;
                }
                // Other actions, such as cancel, are not consumed.
                return false;
            }
        });
    }

    private static void updateTime() {
        if (timeText == null) return;
        // While paused only banked time counts. For example, 65,000 ms banked plus a 5,400 ms open
        // segment gives 70,400 ms, so s = 70 and the label reads "01:10".
        long total = accrued + (paused ? 0 : (SystemClock.elapsedRealtime() - segStart));
        long s = total / 1000;
        // Locale.US keeps ASCII digits; minutes are not wrapped, so one hour shows "60:00".
        timeText.setText(String.format(Locale.US, "%02d:%02d", s / 60, s % 60));
    }

    private static void togglePause() {
        if (paused) {
            paused = false;
            // Resuming opens a new segment, so the paused interval is never counted.
            segStart = SystemClock.elapsedRealtime();
            if (onResume != null) onResume.run();
            pauseBars.setVisibility(View.VISIBLE);
            playText.setVisibility(View.GONE);
        } else {
            // The open segment is banked before paused is set, since updateTime() ignores the
            // segment once paused.
            accrued += SystemClock.elapsedRealtime() - segStart;
            paused = true;
            if (onPause != null) onPause.run();
            pauseBars.setVisibility(View.GONE);
            playText.setVisibility(View.VISIBLE);
        }
        // Refreshes the label right away instead of waiting up to 250 ms for the next tick.
        updateTime();
    }

    private static void toggleExpand() {
        expanded = !expanded;
        // Exactly one of ball and pill is visible at a time.
        collapsedView.setVisibility(expanded ? View.GONE : View.VISIBLE);
        pillView.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    public static void hide() {
        // Pending ticks are removed before the handler is dropped, so the ticker stops re-posting.
        if (handler != null && ticker != null) handler.removeCallbacks(ticker);
        handler = null; ticker = null;
        if (wm != null && root != null) {
            try { wm.removeView(root); } catch (Exception ignored) {}
        }
        // Clearing root is what lets showIfEnabled() build again; paused, expanded and the timer
        // are reset there, not here.
        root = null; wm = null; timeText = null; collapsedView = null; pillView = null;
        onStop = null; onResume = null; onPause = null;
    }
}
