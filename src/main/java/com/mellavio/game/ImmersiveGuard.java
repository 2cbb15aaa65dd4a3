package com.mellavio.game;

/**
 * Decision logic for re-hiding the system bars in immersive mode, kept as
 * pure functions.
 */
final class ImmersiveGuard {

	/** Delay before the bars are hidden again. */
	static final long REHIDE_DELAY_MS = 2500L;

	private ImmersiveGuard() {}

	/** Re-hide only when both conditions hold. */
	static boolean shouldRehide(boolean barsRevealed, boolean rehideAllowed) {
		// Bars that are revealed while re-hiding is not allowed stay visible.
		return barsRevealed && rehideAllowed;
	}
}
