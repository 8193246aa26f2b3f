package com.htc.sunny2.frameworks.base.interfaces;

import android.os.Message;

/**
 * Message handling: it receives an android Message, or posts a what code, an object and a flag.
 */
public interface IMessenger {
    boolean onMessage(Message msg);
    void onPostMessage(int what, Object object, int flag);
}
