package com.mellavio.game;

/**
 * Measures for holding the game in landscape while the screen is portrait.
 *
 * The frame is centred on the screen and, on a portrait screen, rotated by
 * 90 degrees and scaled down until it fits.
 */
final class LandscapeHold {

	/**
	 * One centred placement: frame size, rotation, scale and translation.
	 */
	static final class Placement {

		final int width;
		final int height;
		final float rotation;
		final float scale;
		final float translationX;
		final float translationY;

		Placement(int width, int height, float rotation, float scale, float translationX, float translationY) {
			this.width = width;
			this.height = height;
			this.rotation = rotation;
			this.scale = scale;
			this.translationX = translationX;
			this.translationY = translationY;
		}
	}

	private LandscapeHold() {}

	static boolean isPortrait(int widthPx, int heightPx) {
		// A square screen counts as landscape, so it is never rotated.
		return heightPx > widthPx;
	}

	/**
	 * The placement for the frame.
	 *
	 * @param screenWidthPx  screen width in px
	 * @param screenHeightPx screen height in px
	 * @param frameWidthPx   frame width in px, 0 or less means the screen's landscape width
	 * @param frameHeightPx  frame height in px, 0 or less means the screen's landscape height
	 * @param displayRotation current display rotation
	 * @param baseRotation   base rotation the display rotation is measured against
	 */
	static Placement place(int screenWidthPx, int screenHeightPx, int frameWidthPx, int frameHeightPx,
		int displayRotation, int baseRotation
	) {
		boolean portraitScreen = isPortrait(screenWidthPx, screenHeightPx);
		int frameW;
		int frameH;
		if (frameWidthPx <= 0) {
			// On a portrait screen the default frame swaps the screen's sides. For example, a
			// 1080x2400 screen gives a 2400x1080 frame.
			frameW = portraitScreen ? screenHeightPx : screenWidthPx;
		} else {
			frameW = frameWidthPx;
		}
		if (frameHeightPx <= 0) {
			frameH = portraitScreen ? screenWidthPx : screenHeightPx;
		} else {
			frameH = frameHeightPx;
		}
		float rotation = 0f;
		if (portraitScreen) {
			// `floorMod` keeps the step count non-negative.
			int steps = Math.floorMod(displayRotation - baseRotation, 4);
			// Step 3 rotates by -90 degrees; steps 0, 1 and 2 rotate by +90. For example, display
			// 0 against base 1 gives floorMod(-1, 4) = 3.
			rotation = (steps == 3) ? -90f : 90f;
		}
		// A rotated frame's width lies along the screen height. For example, a 2560x1200 frame on
		// a 1080x2400 screen gives min(1080/1200, 2400/2560) = 0.9. The scale never exceeds 1.
		float scale = Math.min(1f, Math.min(
			((float) screenWidthPx) / (portraitScreen ? frameH : frameW),
			((float) screenHeightPx) / (portraitScreen ? frameW : frameH)));
		return new Placement(
			frameW,
			frameH,
			rotation,
			scale,
			(screenWidthPx - frameW) / 2f,
			(screenHeightPx - frameH) / 2f);
	}

	/**
	 * Whether a known frame size differs from the current screen while the
	 * window is not in front.
	 */
	static boolean shouldHold(int screenWidthPx, int screenHeightPx, int frameWidthPx, int frameHeightPx,
		boolean foreground
	) {
		// A non-positive frame size means the size is unknown, and the frame is then never held.
		return !foreground && frameWidthPx > 0 && frameHeightPx > 0
			&& (screenWidthPx != frameWidthPx || screenHeightPx != frameHeightPx);
	}
}
