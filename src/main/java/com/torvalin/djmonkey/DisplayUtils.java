/*
 * Reads both values from resources on every call, with nothing cached, so each call reflects the
 * current configuration.
 */
package com.torvalin.djmonkey;

import android.content.Context;

/**
 * Column settings for ColumnGridLayoutManager, read from the app's resources so that a device's
 * configuration can change them.
 */
final class DisplayUtils {

	private DisplayUtils() {}

	static boolean shouldAdjustColumns(Context context) {

		return context.getResources().getBoolean(R.bool.adjust_columns);
	}

	/**
	 * The width in pixels that a requested column count was made for.
	 */
	static int getReferenceWidth(Context context) {

		// getDimensionPixelSize converts the dimension to whole pixels for the current density.
		return context.getResources().getDimensionPixelSize(R.dimen.column_reference_width);
	}
}
