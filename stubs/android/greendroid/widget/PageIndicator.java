package greendroid.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for GreenDroid's PageIndicator (library not available here): draws dotCount dots in a
 * centred row; the active dot is drawn fully opaque, the others faded.
 */
public class PageIndicator extends View {
	private static final int DOT_SIZE = 12;
	private int dotCount;
	private int activeDot;
	private int dotSpacing;
	private Drawable dotDrawable;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0xFFFFFFFF);
	}

	public void setDotCount(int dotCount) {
		this.dotCount = dotCount;
		invalidate();
	}

	public void setActiveDot(int activeDot) {
		this.activeDot = activeDot;
		invalidate();
	}

	public void setDotDrawable(Drawable dotDrawable) {
		this.dotDrawable = dotDrawable;
		invalidate();
	}

	public void setDotSpacing(int dotSpacing) {
		this.dotSpacing = dotSpacing;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(dotCount * (DOT_SIZE + dotSpacing), widthMeasureSpec),
				resolveSize(DOT_SIZE, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int x = (getWidth() - dotCount * (DOT_SIZE + dotSpacing) + dotSpacing) / 2;
		int y = (getHeight() - DOT_SIZE) / 2;
		for (int i = 0; i < dotCount; i++, x += DOT_SIZE + dotSpacing) {
			int alpha = i == activeDot ? 255 : 80;
			if (dotDrawable != null) {
				dotDrawable.setBounds(x, y, x + DOT_SIZE, y + DOT_SIZE);
				dotDrawable.setAlpha(alpha);
				dotDrawable.draw(canvas);
			} else {
				paint.setAlpha(alpha);
				canvas.drawCircle(x + DOT_SIZE / 2f, y + DOT_SIZE / 2f, DOT_SIZE / 2f, paint);
			}
		}
	}
}
