package com.fenlefen.dispose;

/**
 * Base of disposables that register with the thread's Disposer when constructed.
 */
public abstract class DefaultDisposable implements Disposable {
	/**
	 * Registers on the constructing thread, so only that thread's disposeForThread releases it.
	 */
	protected DefaultDisposable () {
		Disposer.addDisposableForThread (this);
	}
}
