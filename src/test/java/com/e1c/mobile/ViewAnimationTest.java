/*
 * Runs AnimationSet animations on a UIView, with the engine's end reports read back from
 * EngineLog. ends() turns each NativeOnAnimationEnd call into "handle=finished". add passes the
 * same fixed arguments to AnimationSet.addAnimation for every animation, so only the animation and
 * its handle vary. The first test adds one of each kind and lets them finish, checking replaced
 * and removed ones. The second removes animations before any sync and checks that the view's
 * values are restored.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.animation.Animation;

import com.e1c.mobile.anim.AnimationSet;

import engine.EngineLog;
import engine.ShadowApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewAnimationTest {
    /** The engine's ends: handle and whether the animation ran to its end. */
    static List<String> ends() {
        List<String> ends = new ArrayList<>();
        for (EngineLog.Call call : EngineLog.calls("NativeOnAnimationEnd"))
            ends.add(call.arg(0) + "=" + call.arg(1));
        return ends;
    }

    static void add(UIView view, Animation animation, long handle) {
        // Every animation gets the same fixed values 100, 0, 0, false, 0; only the view, the
        // animation and the handle differ.
        AnimationSet.addAnimation(view, animation, 100, 0, 0, false, 0, handle);
    }

    @Test
    public void everyKindRunsToItsEndOnceAndReplacedOrRemovedOnesDoNot() throws Exception {
        Start.launch();
        UIView box = (UIView) UIView.create(81);
        ShadowApp.content.doSyncChildren(new IView[] {box});
        Engine.sync(box, 10, true, 11, Color.WHITE, 12, true, 15, 100, 16, 100, 17, true, 18, 50, 19, 50);
        Engine.idle(20);
        // Clears the log so that ends() counts only the animations added below.
        EngineLog.clear();

        // the engine adds each animation, then syncs the final value, which starts them
        add(box, AnimationSet.createAlphaAnimation(true, 0, 0.5f, box), 101);
        add(box, AnimationSet.createBackgroundColorAnimation(true, 0, Color.RED, box), 102);
        add(box, AnimationSet.createBoundsAnimation(true, 0, 0, 0, 0, 0, 0, 200, 100, box), 103);
        add(box, AnimationSet.createPositionAnimation(true, 0, 100, 0, 100, box), 104);
        add(box, AnimationSet.createRotateAnimation(true, 0, 45, box), 105);
        add(box, AnimationSet.createScaleAnimation(true, 0, 2, 0, 2, box), 106);
        add(box, AnimationSet.createBorderColorAnimation(true, 0, Color.BLUE, box), 107);
        // A second alpha animation replaces 101, which at once reports its end with false.
        add(box, AnimationSet.createAlphaAnimation(true, 0, 0.5f, box), 108);
        assertEquals("replaced", List.of("101=false"), ends());
        // Removing the border colour animation returns its handle, 107, and 107 never reports an
        // end.
        assertEquals(107L, AnimationSet.removeBorderColorAnimation(box));
        Engine.sync(box, 10, true, 11, Color.RED, 12, true, 15, 200, 16, 100, 17, true, 18, 100, 19, 100,
                20, true, 21, 45, 22, true, 23, 2, 24, 2, 25, true, 26, 0.5f);

        // After the first 60 ms step only the replaced 101 has ended; after three steps every
        // remaining one has.
        Engine.draw(ShadowApp.content);
        Engine.idle(60);
        Engine.draw(ShadowApp.content);
        assertEquals("running", 1, ends().size());
        Engine.idle(60);
        Engine.draw(ShadowApp.content);
        Engine.idle(60);
        Engine.draw(ShadowApp.content);
        List<String> ends = ends();
        // Eight animations were added: 101 ended early, 107 was removed, and 102–106 plus 108 end
        // with true, seven ends in all.
        assertEquals(ends.toString(), 7, ends.size());
        for (long handle = 102; handle <= 108; handle++)
            assertTrue(ends.toString(), handle == 107 || ends.contains(handle + "=true"));
        // The view ends at the synced values: alpha 0.5, red background, width 200, centre x 100,
        // rotation 45 and scale 2.
        assertEquals(0.5f, box.getAlpha(), 0);
        assertEquals(Color.RED, box.getBackgroundColor());
        assertEquals(200f, box.width, 0);
        assertEquals(100f, box.centerX, 0);
        assertEquals(45f, box.getRotation(), 0);
        assertEquals(2f, box.getScaleX(), 0);
    }

    @Test
    public void removingAnUnsyncedAnimationRestoresTheViewAsItWas() throws Exception {
        Start.launch();
        UIView box = (UIView) UIView.create(82);
        ShadowApp.content.doSyncChildren(new IView[] {box});
        // Neither animation is synced, so removing it returns its handle and must put alpha and
        // scale back to 1 without any end report.
        add(box, AnimationSet.createAlphaAnimation(false, 1, 0, box), 109);
        add(box, AnimationSet.createScaleAnimation(false, 1, 2, 1, 2, box), 110);
        assertEquals(109L, AnimationSet.removeAlphaAnimation(box));
        assertEquals(110L, AnimationSet.removeScaleAnimation(box));
        assertEquals(1f, box.getAlpha(), 0);
        assertEquals(1f, box.getScaleX(), 0);
        assertEquals(List.of(), ends());
    }
}
