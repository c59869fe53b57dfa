package com.vallenex.android.multiscreen;

import android.content.Context;

/**
 * Data the UI keeps about emergency alerts, handed out by EasController.getEasData(). The app
 * reads nothing from it yet.
 */
public class EasData {

	/**
	 * The context is neither used nor kept.
	 */
	public EasData(Context context) {
	}
}
