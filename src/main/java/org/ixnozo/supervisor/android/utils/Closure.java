/*
 * Single-argument callback, the one-value counterpart of CallBack.
 */
package org.ixnozo.supervisor.android.utils;

/**
 * 带一个参数的回调
 */
public interface Closure<T> {
	void execute(T t);
}
