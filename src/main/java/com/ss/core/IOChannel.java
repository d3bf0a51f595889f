/*
 * Transport contract for the controls: it starts and stops a link, sends frames, and reports
 * state-flag changes and received frames to listeners.
 */
package com.ss.core;

import com.ss.protocol.frame.BaseFrame;

public interface IOChannel {
    int STATE_FLAG_STARTED = 0x1;

    void start();

    void stop();

    int getStateFlags();

    void send(BaseFrame frame);

    void addListener(Listener listener);

    void removeListener(Listener listener);

    interface Listener {
        void stateChange(int stateFlags);

        void receive(BaseFrame frame);
    }
}
