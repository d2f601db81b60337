/* Stand-in for the channel SDK (com.kyzh.sdk2), which no registry serves. */
package com.kyzh.sdk2.listener;

public interface InitListener {
    void success();

    void error();
}
