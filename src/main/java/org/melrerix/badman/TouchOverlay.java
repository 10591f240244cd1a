/*
 * Draws the PSP's buttons and analog stick as translucent shapes over the game, and turns touch
 * into the same button bits and 1..255 stick axes that the controller path uses. onSizeChanged
 * lays every control out on a grid derived from the view size. onTouchEvent rebuilds the whole
 * state from every finger still down on each event. update passes that state to the Listener only
 * when it changed and asks for a redraw, and onDraw then paints the pressed controls and the thumb
 * from that same reported state.
 */
package org.melrerix.badman;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * The PSP's controls drawn over the game picture. Every finger is followed, and the buttons under
 * them and the stick are reported with the same bits and 0..255 scale as a physical controller.
 */
final class TouchOverlay extends View {
    /**
     * Receives the held buttons as an OR of the GameActivity bits and the stick as 1..255 per
     * axis, with 128 as the centre; it is called once per change of state.
     */
    interface Listener {
        void onInput(int buttons, int x, int y);
    }

    /**
     * ARGB colours as Android packs them; the top byte is alpha, so idle controls stay faint and
     * pressed ones are more opaque.
     */
    private static final int IDLE = 0x60FFFFFF, PRESSED = 0xC03D96CA;
    /**
     * A control's index is shared by BITS, LABELS and bounds: 0..3 the d-pad, 4..7 the face
     * buttons, 8 and 9 the shoulders, 10 SELECT and 11 START. onSizeChanged and onDraw address
     * controls by these indices, so the order cannot change in one array alone.
     */
    private static final int[] BITS = { GameActivity.UP, GameActivity.DOWN, GameActivity.LEFT,
        GameActivity.RIGHT, GameActivity.TRIANGLE, GameActivity.CIRCLE, GameActivity.CROSS,
        GameActivity.SQUARE, GameActivity.L, GameActivity.R, GameActivity.SELECT,
        GameActivity.START };
    private static final String[] LABELS = { "▲", "▼", "◀", "▶", "△", "○", "✕", "□", "L", "R",
        "SELECT", "START" };

    private final Listener listener;
    private final Paint shape = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Hit and drawing bounds of each control in BITS order, rebuilt when the size changes. */
    private final RectF[] bounds = new RectF[BITS.length];
    /**
     * Centre and radius of the stick's ring in view pixels, set in onSizeChanged.
     */
    private float stickX, stickY, stickRadius;
    /** The pointer that holds the stick, or -1; it keeps the stick until it lifts. */
    private int stickPointer = -1;
    /**
     * The last state passed to the listener, which update compares against and onDraw paints; the
     * stick starts centred.
     */
    private int buttons, x = 128, y = 128;

    TouchOverlay(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        text.setColor(Color.BLACK);
        text.setTextAlign(Paint.Align.CENTER);
        // The rectangles are made once and set in place by onSizeChanged, so hit tests and drawing
        // never meet a null entry.
        for (int index = 0; index < bounds.length; index++) bounds[index] = new RectF();
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // A 16 x 9 grid of units fits the handheld's layout; on taller screens the controls keep to
        // the bottom, where the thumbs are.
        float unit = Math.min(width / 16f, height / 9f);
        // padY is the centre row of both pads, 5.2 units above the bottom, and half is half a pad
        // button's side. At 1600 x 900 the unit is 100, padY is 380 and each pad button is 110
        // pixels square.
        float padY = height - 5.2f * unit, half = 0.55f * unit;
        // D-pad and face buttons as {x, y} in units; a negative x counts from the right edge.
        float[][] centres = {
            { 2.8f, -1.2f }, { 2.8f, 1.2f }, { 1.6f, 0 }, { 4f, 0 },
            { -2.8f, -1.2f }, { -1.6f, 0 }, { -2.8f, 1.2f }, { -4f, 0 } };
        // For CROSS, {-2.8, 1.2} at 1600 x 900 gives cx = 1600 - 280 = 1320 and cy = 380 + 120 =
        // 500.
        for (int index = 0; index < centres.length; index++) {
            float cx = centres[index][0] > 0 ? centres[index][0] * unit
                : width + centres[index][0] * unit;
            float cy = padY + centres[index][1] * unit;
            bounds[index].set(cx - half, cy - half, cx + half, cy + half);
        }
        // The shoulders are 3 x 1 unit boxes in the top corners; SELECT and START are 2 x 0.8 unit
        // boxes on either side of the bottom centre.
        bounds[8].set(0.3f * unit, 0.3f * unit, 3.3f * unit, 1.3f * unit);
        bounds[9].set(width - 3.3f * unit, 0.3f * unit, width - 0.3f * unit, 1.3f * unit);
        bounds[10].set(width / 2f - 2.3f * unit, height - 1.3f * unit, width / 2f - 0.3f * unit,
            height - 0.5f * unit);
        bounds[11].set(width / 2f + 0.3f * unit, height - 1.3f * unit, width / 2f + 2.3f * unit,
            height - 0.5f * unit);
        // The ring sits 4.2 units from the left and 1.8 above the bottom; at unit 100 and height
        // 900 that is a centre of (420, 720) with radius 140.
        stickX = 4.2f * unit;
        stickY = height - 1.8f * unit;
        stickRadius = 1.4f * unit;
        text.setTextSize(0.45f * unit);
    }

    @Override protected void onDraw(Canvas canvas) {
        for (int index = 0; index < BITS.length; index++) {
            RectF box = bounds[index];
            // The colour comes from the reported state, so a control lights only once update has
            // accepted the press.
            shape.setColor((buttons & BITS[index]) != 0 ? PRESSED : IDLE);
            // The face buttons are round as on the handheld; the rest are rounded boxes.
            if (index >= 4 && index < 8) {
                canvas.drawCircle(box.centerX(), box.centerY(), box.width() / 2, shape);
            } else {
                canvas.drawRoundRect(box, box.height() / 4, box.height() / 4, shape);
            }
            // ascent is negative and descent positive, so moving the baseline by half their sum
            // centres the glyphs vertically on the box.
            canvas.drawText(LABELS[index], box.centerX(),
                box.centerY() - (text.ascent() + text.descent()) / 2, text);
        }
        shape.setColor(IDLE);
        canvas.drawCircle(stickX, stickY, stickRadius, shape);
        // The thumb maps the 1..255 values back to pixels: 128 is the centre and 1 or 255 reaches
        // the ring. With radius 140, x = 192 draws the thumb about 70 pixels right of the centre.
        shape.setColor(stickPointer >= 0 ? PRESSED : Color.WHITE);
        canvas.drawCircle(stickX + (x - 128) / 127f * stickRadius,
            stickY + (y - 128) / 127f * stickRadius, stickRadius / 2, shape);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // The pointer named by a pointer-up event is already lifted; up and cancel lift them all.
        int lifted = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        boolean none = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        // Each event rebuilds the state from scratch: pressed collects the buttons under the
        // remaining fingers, and holder is the stick finger found in this event.
        int pressed = 0, holder = -1;
        float stickDx = 0, stickDy = 0;
        for (int index = 0; !none && index < event.getPointerCount(); index++) {
            if (index == lifted) continue;
            int id = event.getPointerId(index);
            float px = event.getX(index), py = event.getY(index);
            float dx = px - stickX, dy = py - stickY;
            // A finger takes the stick when it is free and the finger is on its ring; a finger
            // that slides on from a button takes it too.
            if (id == stickPointer || (holder < 0 && stickPointer < 0
                    && dx * dx + dy * dy <= stickRadius * stickRadius)) {
                // The test above uses stickPointer from the previous event, so when the holding
                // finger lifts, no other finger can take the stick until the next event. holder <
                // 0 lets only one finger claim it per event, and a finger on the stick never
                // presses buttons because of the continue.
                holder = id;
                stickDx = dx;
                stickDy = dy;
                continue;
            }
            for (int control = 0; control < BITS.length; control++)
                if (bounds[control].contains(px, py)) pressed |= BITS[control];
        }
        // If the holder lifted, or the gesture ended with up or cancel, holder is still -1 and the
        // stick is released here.
        stickPointer = holder;
        // The thumb is clamped to the ring, so a finger outside it gives full deflection.
        float length = (float) Math.hypot(stickDx, stickDy);
        // With the ring at (420, 720) and radius 140, a finger at (490, 790) has length 99, so the
        // scale is 1/140 and x = round(128 + 63.5) = 192. A finger at (420, 400) has length 320,
        // so the scale is 1/320 and y = round(128 - 127) = 1.
        float scale = length > stickRadius ? 1 / length : 1 / stickRadius;
        update(pressed, Math.round(128 + 127 * stickDx * scale),
            Math.round(128 + 127 * stickDy * scale));
        return true;
    }

    /** Forgets every finger, so nothing stays held while the overlay is hidden. */
    void reset() {
        stickPointer = -1;
        // No real state has every bit set, so the release is reported even when nothing was held.
        buttons = -1;
        update(0, 128, 128);
    }

    /**
     * Returns early on an unchanged state, so moves that keep the same buttons and axes neither
     * redraw nor call the listener.
     */
    private void update(int pressed, int newX, int newY) {
        if (pressed == buttons && newX == x && newY == y) return;
        buttons = pressed;
        x = newX;
        y = newY;
        invalidate();
        listener.onInput(buttons, x, y);
    }
}
