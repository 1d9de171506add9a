package com.norratro.game.utils;

import android.os.ConditionVariable;

/**
 * Hands one result code from the thread that signals to the thread that waits; a signal given
 * before the wait is kept.
 */
public class ConditionVariableUtil {

	private final ConditionVariable mCondition = new ConditionVariable();
	private volatile int mResult;

	public void signal(int result) {
		mResult = result;
		mCondition.open();
	}

	/**
	 * Blocks until signal is called, then returns the code given to it.
	 */
	public int waitResult() {
		mCondition.block();
		return mResult;
	}
}
