// Stand-in for the vivo push SDK's IPushActionListener: the state a push action ended in.
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
