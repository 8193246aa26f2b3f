package com.htc.mediamanager.retriever;

/**
 * interface for calling back to check task is cancelled or not
 */
public interface ICheckCancelListener {
	/**
	 * Returns true once the owning task is cancelled; retrievers poll it between steps.
	 */
	boolean checkCancel();
}
