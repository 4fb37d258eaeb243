/*
 * Stand-in for the native engine: UIView's natives. Touches, animation ends and context-menu
 * clicks are recorded in the engine log (touch coordinates copied, as the engine reads them at once).
 */
package engine;

import com.e1c.mobile.UIView;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(UIView.class)
public class ShadowUIView extends ShadowViewGroup {
    @Implementation
    protected static void NativeOnTouchEvent(long view, int action, long eventTime, int actionIndex, int pointerCount,
            int[] pointerIds, float[] xCoords, float[] yCoords, boolean addHistory) {
        EngineLog.record(UIView.class, "NativeOnTouchEvent", view, action, eventTime, actionIndex, pointerCount,
                Arrays.copyOf(pointerIds, pointerCount), Arrays.copyOf(xCoords, pointerCount),
                Arrays.copyOf(yCoords, pointerCount), addHistory);
    }

    @Implementation
    protected static void NativeOnAnimationEnd(long view, boolean finished) {
        EngineLog.record(UIView.class, "NativeOnAnimationEnd", view, finished);
    }

    @Implementation
    protected static void NativeActionItemClicked(long view, int itemId) {
        EngineLog.record(UIView.class, "NativeActionItemClicked", view, itemId);
    }
}
