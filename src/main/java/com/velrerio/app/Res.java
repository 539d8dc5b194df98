/*
 * Exposes one instance of each R resource group as a static field, so callers reach their
 * constants through one class.
 */
package com.velrerio.app;

import com.velrerio.media.R;

public class Res {

	public static final R.xml xml = new R.xml();
	public static final R.string string = new R.string();
	public static final R.array array = new R.array();
	public static final R.layout layout = new R.layout();
	public static final R.id id = new R.id();
	public static final R.drawable drawable = new R.drawable();
}
