package com.fenlefen.dispose;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each thread's disposables until the thread asks for them to be disposed.
 */
public class Disposer {
	/**
	 * One list per thread. Only the owning thread reaches its list, so there is no locking.
	 */
	private static final ThreadLocal<List<Disposable>> disposables = ThreadLocal.withInitial (ArrayList::new);

	public static void addDisposableForThread (Disposable d) {
		disposables.get ().add (d);
	}

	/**
	 * Disposes every object registered on the calling thread, then forgets them.
	 */
	public static void disposeForThread () {
		List<Disposable> list = disposables.get ();
		// The list is removed before the loop. Disposables created inside dispose go to a fresh
		// list instead of changing the one being iterated.
		disposables.remove ();
		for (Disposable d : list) {
			d.dispose ();
		}
	}
}
