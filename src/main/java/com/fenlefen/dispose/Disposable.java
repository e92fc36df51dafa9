package com.fenlefen.dispose;

/**
 * An object holding native resources that are released by dispose.
 */
public interface Disposable {
	/**
	 * Called by Disposer.disposeForThread for each object registered on that thread.
	 */
	void dispose ();
}
