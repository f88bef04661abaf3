/*
 * Abstract subclass of EmvSwipeController that adds nothing but a protected constructor passing
 * the context and listener straight through.
 */
package com.bbpos.audio;

import android.content.Context;

/**
 * Vendor controllers extend this class. It inherits the controller's nested enums and listener,
 * so {@code EmvSwipeTypes.X} names the same type as {@code EmvSwipeController.X}.
 */
public abstract class EmvSwipeTypes extends EmvSwipeController {

	protected EmvSwipeTypes(Context context, EmvSwipeListener listener) {
		super(context, listener);
	}
}
