package org.ixnozo.supervisor.android.utils;

/**
 * 带两个参数的回调，例如 (tag, 结果)
 */
public interface CallBack<A, B> {
	void execute(A a, B b);
}
