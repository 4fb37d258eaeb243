/*
 * Drives the reveal animation of an overlay panel. At the start it disables the toggle and shows
 * the header and footer. At the end it posts a RevealEndTask to the reveal target view.
 */
package com.e1c.mobile;

import android.view.View;
import android.view.animation.Animation;

public class RevealAnimationListener implements Animation.AnimationListener {

    public final ActionModeOverlay.PanelState panel;

    public RevealAnimationListener(ActionModeOverlay.PanelState panel) {
        this.panel = panel;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // The toggle stays disabled for the whole animation; re-enabling it is left to the
        // end-of-reveal handling.
        ActionModeOverlay.PanelState.getToggleView(panel)
                .setEnabled(false);
        ActionModeOverlay.PanelState.getHeaderView(panel)
                .setVisibility(View.VISIBLE);
        ActionModeOverlay.PanelState.getFooterView(panel)
                .setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Posting runs the end handling on a later pass of the view's message queue, after this
        // animation callback has returned.
        ActionModeOverlay.PanelState.getRevealTarget(panel)
                .post(new RevealEndTask(this));
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
