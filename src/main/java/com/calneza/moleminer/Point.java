/*
 * A mutable, package-visible pair of int coordinates; the empty constructor leaves both at zero.
 */
package com.calneza.moleminer;

import java.io.Serializable;

/**
 * A grid or pixel position. LevelInPlay is serialized whole, so this is too.
 */
public class Point implements Serializable
{
	private static final long serialVersionUID = 1L;
	int x;
	int y;

	Point()
	{
	}

	Point(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
}
