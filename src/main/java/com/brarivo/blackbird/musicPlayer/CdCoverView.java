package com.brarivo.blackbird.musicPlayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import eu.brarivo.ui.Skin;

/**
 * The song's cover. The skin decides whether it is drawn as a round disc (property SKIN_ROUND set
 * to 1) and which colour lies behind it (property SKIN_BACKGROUND, a colour resource).
 */
public class CdCoverView extends ImageView {
	static final int SKIN_ROUND = 465464646;
	static final int SKIN_BACKGROUND = 54;
	private final boolean round;
	private final Path disc = new Path();

	public CdCoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Skin skin = Skin.getCurrentSkin();
		round = skin.getProperties(this, SKIN_ROUND, 0) == 1;
		int background = skin.getProperties(this, SKIN_BACKGROUND, 0);
		if (background != 0) {
			setBackgroundColor(context.getResources().getColor(background));
		}
		setScaleType(ScaleType.CENTER_CROP);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (round) {
			disc.reset();
			disc.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
			canvas.clipPath(disc);
		}
		super.onDraw(canvas);
	}
}
