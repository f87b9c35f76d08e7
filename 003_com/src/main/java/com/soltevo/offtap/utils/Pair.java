package com.soltevo.offtap.utils;

import java.io.Serializable;

/**
 * Two values held together, e.g. a controller id and a vserver name, or an errno and its message
 * kept in the zapi cache (which is written to disk, hence Serializable).
 */
public class Pair<A, B> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final A a;
	private final B b;

	public Pair(A a, B b) {
		this.a = a;
		this.b = b;
	}

	public A getA() {
		return a;
	}

	public B getB() {
		return b;
	}
}
