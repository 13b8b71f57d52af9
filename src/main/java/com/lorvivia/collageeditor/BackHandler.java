/*
 * Contract for a component that may consume a back press: handleBack returns true when it handled
 * it.
 */
package com.lorvivia.collageeditor;

public interface BackHandler {
	public boolean handleBack();
}
