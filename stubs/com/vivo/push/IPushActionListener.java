// Stand-in for vivo push's IPushActionListener: the state a push switch ends in (0 is success).
package com.vivo.push;

public interface IPushActionListener {

    void onStateChanged(int state);
}
