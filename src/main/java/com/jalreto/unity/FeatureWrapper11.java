package com.jalreto.unity;

import android.view.View;

/**
 * Calls that exist from API level 11 on. Only loaded once the caller has checked the level.
 */
final class FeatureWrapper11 {

	/**
	 * Below API level 11 this call fails, because setLayerType does not exist there.
	 */
	public static final void setLayerTypeSofware(final View v) {
		v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
}
