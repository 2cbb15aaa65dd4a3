/*
 * Reads the display cutout and rounded corners from the root window insets of the activity's decor
 * view and returns them to the web layer in dp. Each value in pixels is divided by the display
 * density. Whenever the API level or the insets are unavailable, it still resolves with the same
 * result shape: an empty rect list, or four zero radii.
 */
package com.mellavio.game;

import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.RoundedCorner;
import android.view.WindowInsets;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Exposes the device's display cutout geometry and, on Android 12+, the
 * rounded-corner radii.
 *
 * Units: CSS pixels (Android dp).
 */
@CapacitorPlugin(name = "DisplayCutout")
public class DisplayCutoutPlugin extends Plugin {

	/** One rect per cutout. Empty when none. */
	@PluginMethod
	public void getBoundingRects(PluginCall call) {
		JSArray rects = new JSArray();
		JSObject result = new JSObject();
		result.put("rects", rects);

		// DisplayCutout needs API level 28; older devices get an empty list.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			call.resolve(result);
			return;
		}

		// Null while the decor view is not attached to a window.
		WindowInsets insets = getActivity().getWindow().getDecorView().getRootWindowInsets();
		if (insets == null) {
			call.resolve(result);
			return;
		}
		DisplayCutout cutout = insets.getDisplayCutout();
		if (cutout == null) {
			call.resolve(result);
			return;
		}

		// Example: a density of 2.75 turns a 110 px edge into 40 dp.
		float density = getContext().getResources().getDisplayMetrics().density;
		for (Rect rect : cutout.getBoundingRects()) {
			JSObject entry = new JSObject();
			entry.put("top", rect.top / density);
			entry.put("left", rect.left / density);
			// Width and height come from edge differences, so they are converted to dp like the
			// edges themselves.
			entry.put("width", (rect.right - rect.left) / density);
			entry.put("height", (rect.bottom - rect.top) / density);
			rects.put(entry);
		}

		call.resolve(result);
	}

	/** Four corner radii (TL, TR, BR, BL) in CSS px; 0 when the corner is square. */
	@PluginMethod
	public void getRoundedCorners(PluginCall call) {
		JSArray radii = new JSArray();
		JSObject result = new JSObject();
		result.put("radii", radii);

		// RoundedCorner needs API level 31; the fallback still gives four values, so callers can
		// index by corner.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			for (int i = 0; i < 4; i++) radii.put(0);
			call.resolve(result);
			return;
		}

		WindowInsets insets = getActivity().getWindow().getDecorView().getRootWindowInsets();
		if (insets == null) {
			for (int i = 0; i < 4; i++) radii.put(0);
			call.resolve(result);
			return;
		}

		float density = getContext().getResources().getDisplayMetrics().density;
		int[] positions = {
			RoundedCorner.POSITION_TOP_LEFT,
			RoundedCorner.POSITION_TOP_RIGHT,
			RoundedCorner.POSITION_BOTTOM_RIGHT,
			RoundedCorner.POSITION_BOTTOM_LEFT,
		};
		for (int position : positions) {
			// Null when the display reports no rounded corner at this position, which is reported
			// as 0.
			RoundedCorner corner = insets.getRoundedCorner(position);
			// The radius is cast to double before dividing, so fractional dp values are kept.
			radii.put(Double.valueOf(corner == null ? 0.0 : (double) corner.getRadius() / density));
		}

		call.resolve(result);
	}
}
