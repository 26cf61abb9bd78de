/*
 * Declares a message callback paired with a validity check, both supplied by implementers.
 */
package com.mi.suliao.business.utils;

import android.os.Message;

public interface NoLeakHandlerInterface {
	public boolean isValid();
	public void handleMessage(Message msg);
}
