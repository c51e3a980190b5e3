/*
 * A custom View that draws a circle outline and, inside it, a play triangle or two pause bars,
 * both scaled from the view's size. The setters change a color, the stroke width or the symbol,
 * and each calls invalidate so onDraw repaints with the new value.
 */
package mx.renralia.mxstar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round button that draws a play symbol (setPlay(true)) or a pause symbol (setPlay(false))
 * inside a circle outline.
 */
public class PlayPauseButton extends View {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Starts by showing the play triangle.
     */
    private boolean play = true;

    public PlayPauseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(0xffffffff);
        circlePaint.setStrokeWidth(4.0f);
        buttonPaint.setColor(0xffffffff);
    }

    public void setButtonColor(int color) {
        buttonPaint.setColor(color);
        invalidate();
    }

    public void setCircleColor(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    public void setStrokeWidth(float width) {
        circlePaint.setStrokeWidth(width);
        invalidate();
    }

    public void setPlay(boolean play) {
        this.play = play;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is shortened by the stroke width so the outline stays inside the view. A
        // 100×80 view with stroke 4 gives cx 50, cy 40, radius 36 and symbol half-height 18.
        float radius = Math.min(cx, cy) - circlePaint.getStrokeWidth();
        canvas.drawCircle(cx, cy, radius, circlePaint);
        float size = radius / 2f;
        if (play) {
            path.reset();
            // The triangle's back edge is at cx - 0.6·size and its tip at cx + size, which shifts
            // it right so it looks centred.
            path.moveTo(cx - size * 0.6f, cy - size);
            path.lineTo(cx + size, cy);
            path.lineTo(cx - size * 0.6f, cy + size);
            path.close();
            canvas.drawPath(path, buttonPaint);
        } else {
            // Each bar is 0.6·size wide, with a 0.4·size gap between the two bars across the
            // centre line.
            canvas.drawRect(cx - size * 0.8f, cy - size, cx - size * 0.2f, cy + size, buttonPaint);
            canvas.drawRect(cx + size * 0.2f, cy - size, cx + size * 0.8f, cy + size, buttonPaint);
        }
    }
}
