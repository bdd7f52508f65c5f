/*
 * Lets a user draw on a view whose finished strokes live in an offscreen ARGB bitmap sized in
 * onSizeChanged. onDraw copies that bitmap to the screen and then draws the freehand path still in
 * progress on top. onTouchEvent picks the tool from config.penType. Freehand grows a Path on each
 * move and bakes it into the bitmap on release, while line, rectangle, oval and arrow are drawn
 * once on release between the down and up points. setConfig swaps the config and restyles both
 * paints, and release stops all drawing and input before recycling the bitmap.
 */
package com.lanravex.android.arc.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import org.apache.log4j.Logger;

public class DrawView extends View {

    private static final Logger LOG = Logger.getLogger(DrawView.class);
    /**
     * Backing store for finished drawing; it is replaced, and its content lost, whenever the view
     * size changes.
     */
    Bitmap bitmap;
    /**
     * Draws into bitmap. It exists only after the first onSizeChanged, so anything that draws on
     * it needs the view to be laid out first.
     */
    Canvas canvas;
    Path path;
    Paint bitmapPaint;
    Paint paint;
    Paint arrowPaint;
    Paint eraserPaint;
    PenConfig config;
    boolean released;
    int width;
    int height;
    Context context;
    /**
     * Anchor point: the down point for shape tools, and the previous touch point during a freehand
     * stroke.
     */
    float lastX;
    float lastY;

    /**
     * Converts dp to pixels using the display density; for example, 10 dp on a density-2.0 screen
     * gives 20 px.
     */
    public static float dpToPx(Context context, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public DrawView(Context c) {
        super(c);
        context = c;

        // init paints
        initPaints();
    }

    private void initPaints() {
        eraserPaint = new Paint();
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // These values are not pushed into the paints here; stroke width and color follow a config
        // only once setConfig runs.
        config = new PenConfig();
        config.penType = 1;
        config.lineWidth = 10;
        config.color = 255;


        path = new Path();
        paint = new Paint();
        paint.setColor(0xFFFF0000);
        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);

        arrowPaint = new Paint();
        arrowPaint.setColor(0xFFFF0000);
        arrowPaint.setStyle(android.graphics.Paint.Style.FILL_AND_STROKE);


        bitmapPaint = new Paint(Paint.DITHER_FLAG);

    }


    private void startStroke(float eventX, float eventY) {
        path.moveTo(eventX, eventY);
        lastX = eventX;
        lastY = eventY;
    }

    private void continueStroke(float eventX, float eventY) {
        // Uses the previous touch point as the control point and ends at the midpoint between it
        // and the new point, which smooths the line. From (10,10) to an event at (20,30), the
        // curve ends at (15,20).
        path.quadTo(lastX, lastY, (eventX + lastX)/2, (eventY + lastY)/2);
    }

    private void finishStroke() {
        // Extends the path from the last midpoint to the last real touch point before baking it
        // into the bitmap; the reset then keeps onDraw from painting the same stroke twice.
        path.lineTo(lastX, lastY);
        canvas.drawPath(path, paint);
        path.reset();
    }

    private void drawArrow(float startX, float startY, float stopX, float stopY) {
        float x1, x2, y1, y2;
        float angle;
        double arrowAngle = Math.PI / 6;
        // Head edges are 7 times the configured width long and spread 30 degrees (PI/6) either
        // side of the shaft. For example, width 10 from (0,0) to (100,0) gives angle 0,
        // arrowLength 70 and head corners near (39.4, 35) and (39.4, -35).
        float arrowLength = 7 * config.lineWidth;

        angle = (float) Math.atan2(stopY - startY, stopX - startX);
        x1 = (float) (stopX - arrowLength * Math.cos((float) (angle - arrowAngle)));
        y1 = (float) (stopY - arrowLength * Math.sin((float) (angle - arrowAngle)));
        x2 = (float) (stopX - arrowLength * Math.cos((float) (angle + arrowAngle)));
        y2 = (float) (stopY - arrowLength * Math.sin((float) (angle + arrowAngle)));

        // The shaft is stroked with paint, then the same Path is reused for the closed head
        // triangle, which is filled with arrowPaint.
        Path path = new Path();
        path.moveTo(startX, startY);
        path.lineTo(stopX, stopY);
        canvas.drawPath(path, paint);

        path.reset();
        path.moveTo(stopX, stopY);
        path.lineTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(stopX, stopY);
        path.close();
        canvas.drawPath(path, arrowPaint);
    }

    public void clearCanvas() {
        // clear bitmap
        canvas.drawRect(0, 0, width, height, eraserPaint);
        invalidate();
    }

    public void release() {
        released = true;
        // The released flag is set first so that onDraw and onTouchEvent return early and the
        // recycled bitmap is not drawn again.
        if (bitmap != null) bitmap.recycle();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (released) return;

        LOG.debug("onDraw");
        // Committed drawing goes first, then the live freehand path on top of it, which is empty
        // for the other tools.
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
        super.onSizeChanged(w, h, oldw, oldh);
        if (bitmap != null) {
            bitmap.recycle();
        }
        // A fresh bitmap is made for each size; earlier drawing is not copied over.
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    public boolean onTouchEvent(MotionEvent event) {

        if (released) return false;

        float currentX = event.getX();
        float currentY = event.getY();
        LOG.debug("# touch action:" + event.getAction() + " penType=" + config.penType + " x:" + event.getX() + " y:" + event.getY() + " lineWidth:"+config.lineWidth);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (config.penType == 1) {
                    startStroke(currentX, currentY);
                }
                // Recorded for every tool so that shape tools can draw on ACTION_UP from the down
                // point to the up point.
                lastX = currentX;
                lastY = currentY;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only freehand tracks the moving point; for shapes, lastX/lastY stay at the down
                // point.
                if (config.penType == 1) {
                    continueStroke(currentX, currentY);
                    lastX = currentX;
                    lastY = currentY;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (config.penType == 1) {
                    finishStroke();
                } else if (config.penType == 2) {
                    // line
                    canvas.drawLine(lastX, lastY, currentX, currentY, paint);
                } else if (config.penType == 3) {
                    // rect
                    canvas.drawRect(lastX, lastY, currentX, currentY, paint);
                } else if (config.penType == 4) {
                    // oval
                    RectF rect = new RectF(lastX, lastY, currentX, currentY);
                    canvas.drawOval(rect, paint);
                } else if (config.penType == 5) {
                    // arrow
                    drawArrow(lastX,lastY,currentX,currentY);
                } else {
                    // Unknown pen types consume the event without drawing or invalidating.
                    return true;
                }

                break;
        }

        invalidate();

        // Returning true keeps the move and up events of this gesture coming to this view.
        return true;
    }

    public void setConfig(PenConfig penConfig) {
        LOG.debug("setConfig " + penConfig.toString());
        config = penConfig;

        // lineWidth is in dp, so the paint width is scaled by display density, while drawArrow
        // uses the raw value for the head length.
        paint.setStrokeWidth(dpToPx(context, penConfig.lineWidth));
        arrowPaint.setStrokeWidth(paint.getStrokeWidth());

        // Color is packed with red in the low byte, then green, then blue; for example, 255
        // (0x0000FF) gives red 255 and pure red paint. Color.rgb always yields an opaque color.
        int red = penConfig.color & 0xff;
        int green = (penConfig.color >> 8) & 0xff;
        int blue = (penConfig.color >> 16) & 0xff;
        int alpha = (penConfig.color >> 24) & 0xff;

        paint.setColor(Color.rgb(red, green, blue));
        arrowPaint.setColor(Color.rgb(red, green, blue));
        // erase == 1 wipes the bitmap after the new style has been applied.
        if (penConfig.erase == 1) {
            clearCanvas();
        }
    }

    /**
     * Drawing settings: pen type, line width (dp), color and erase flag.
     */
    public static class PenConfig {
        public int penType;
        public int lineWidth;
        public int color;
        public int erase;

        @Override
        public String toString() {
            return String.format("[%s] penType:%d width:%d color:%d erase:%d",
                    PenConfig.class.getSimpleName(), penType, lineWidth, color, erase);
        }
    }
}
