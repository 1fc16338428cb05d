package app.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour field the user touches to choose a colour: hue runs from left to right, and from top to
 * bottom the colour goes from white through the full hue to black. A strip along the bottom shows
 * the chosen colour.
 */
public class ColorView extends View {

    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};

    private final Paint paint = new Paint();
    private int color = Color.WHITE;

    public ColorView(Context context) {
        super(context);
        setMinimumHeight(600);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    private float fieldHeight() {
        return getHeight() * 0.8f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = fieldHeight();
        paint.setShader(new LinearGradient(0, 0, width, 0, HUES, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(new LinearGradient(0, 0, 0, height, new int[]{Color.WHITE, Color.TRANSPARENT, Color.BLACK}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);
        paint.setColor(color);
        canvas.drawRect(0, height, width, getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = Math.max(0, Math.min(event.getX() / Math.max(1, getWidth()), 1));
        float y = Math.max(0, Math.min(event.getY() / Math.max(1, fieldHeight()), 1));
        if (event.getY() <= fieldHeight()) {
            float[] hsv = {x * 360f % 360f, y < 0.5f ? y * 2 : 1f, y < 0.5f ? 1f : 2 * (1 - y)};
            setColor(Color.HSVToColor(hsv));
        }
        return true;
    }
}
