package com.belrito.android.common.listener;

/**
 * Result of an asynchronous operation. The native layer calls these methods by name.
 */
public interface OperationListener {
	void operationSuccessed();

	void operationFailed();
}
