/*
 * Runs after a reveal animation ends: first it reports that the reveal finished, then it resets
 * the panel's reveal state.
 */
package com.e1c.mobile;

public class RevealEndTask implements Runnable {

    public final RevealAnimationListener listener;

    public RevealEndTask(RevealAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        ActionModeOverlay.PanelState.onRevealFinished(listener.panel);
        ActionModeOverlay.PanelState.resetRevealState(listener.panel);
    }
}
