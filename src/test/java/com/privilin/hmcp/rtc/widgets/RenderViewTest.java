/*
 * Checks that both renderer kinds draw the stream where expected, and that a touch there maps back
 * to the same stream fraction. Each renderer's view is put in a FrameLayout and laid out at a
 * fixed screen size. It is then probed at three stream points. The loop does this in landscape, in
 * portrait with a 90 degree rotation, and in landscape again with the rotation reset.
 */
package com.privilin.hmcp.rtc.widgets;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RenderViewTest {

    @Test
    public void touchesMapBackToTheStreamPointShownThereInLandscapeAndPortrait() {
        Context context = RuntimeEnvironment.getApplication();
        for (IRenderView render : new IRenderView[]{new RtcSurfaceViewRenderer(context), new RtcTextureViewRenderer(context)}) {
            // As IjkVideoView adds it: centred, wrapping its content, beneath the other children.
            FrameLayout parent = new FrameLayout(context);
            View view = render.getView();
            view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            parent.addView(view, 0);

            // A 1280x720 stream on a 2400x1080 landscape screen: IjkVideoView sizes it 1920x1080.
            render.setVideoSize(1920, 1080);
            layOut(parent, 2400, 1080);
            assertShownAt(render, false, 0, 0, 240, 0);
            assertShownAt(render, false, 1, 1, 2160, 1080);
            assertShownAt(render, false, 0.25f, 0.75f, 720, 810);

            // Portrait (1080x2400): the same size, turned 90 degrees, so its top left is at the screen's top right.
            render.setVideoRotation(90);
            layOut(parent, 1080, 2400);
            // Turned 90 degrees, the 1920 side runs down the 2400 height from 240 to 2160, and the
            // 1080 side spans the width from right to left. So (0.25, 0.75) lands at
            // (1080-0.75*1080, 240+0.25*1920) = (270, 720).
            assertShownAt(render, true, 0, 0, 1080, 240);
            assertShownAt(render, true, 1, 1, 0, 2160);
            assertShownAt(render, true, 0.25f, 0.75f, 270, 720);

            // Going back to 0 must fully undo the rotation, so the landscape point maps as it did
            // before.
            render.setVideoRotation(0);
            layOut(parent, 2400, 1080);
            assertShownAt(render, false, 0.25f, 0.75f, 720, 810);
        }
    }

    /**
     * Measures with exact specs and lays out at the origin, as a full-screen parent would.
     */
    private static void layOut(FrameLayout parent, int width, int height) {
        parent.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, width, height);
    }

    // Where the view draws stream point (x, y) in its parent, and that a touch there maps back to it.
    private static void assertShownAt(IRenderView render, boolean portrait, float x, float y, float touchX, float touchY) {
        View view = render.getView();
        // Turns the stream fraction into unrotated view pixels. The view's matrix then applies its
        // rotation about the centre, and adding left and top gives parent coordinates.
        float[] point = {x * view.getWidth(), y * view.getHeight()};
        view.getMatrix().mapPoints(point);
        assertEquals(touchX, view.getLeft() + point[0], 0.01f);
        assertEquals(touchY, view.getTop() + point[1], 0.01f);
        // The renderer's inverse must give back the fraction within 0.0001, using its portrait or
        // its landscape mapping.
        assertEquals(x, portrait ? render.getPortaitX(touchX, touchY) : render.getLandscapeX(touchX, touchY), 0.0001f);
        assertEquals(y, portrait ? render.getPortaitY(touchX, touchY) : render.getLandscapeY(touchX, touchY), 0.0001f);
    }
}
