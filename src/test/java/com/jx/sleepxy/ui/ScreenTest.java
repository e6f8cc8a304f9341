/*
 * Robolectric checks of the gauge screen: what is visible right after launch, how the side-switch
 * arrow flips its image and clears the reading, and which image each sleeping posture shows before
 * and during a check. Images are compared by drawing a view into a bitmap and sampling two of its
 * pixels against the decoded mipmap.
 */
package com.jx.sleepxy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import com.jx.sleepxy.R;
import com.jx.sleepxy.view.bar.AnimatedProgressBar;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics make BitmapFactory and View.draw produce real pixels, which shows() then
 * compares.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenTest extends GaugeTestBase {

    /**
     * Every view listed must be shown after launch; the loop passes each id's entry name as the
     * failure message, so a failing assertion names the view.
     */
    private static final int[] SHOWN = {R.id.nrv_gauge, R.id.iv_gauge, R.id.iv_guage_switch, R.id.rg_select_sex,
            R.id.rgBtnMan, R.id.btnFemale, R.id.ll_guage, R.id.tv_gauge_hardness, R.id.btn_start_gauge,
            R.id.tv_gauge_val, R.id.pb_result, R.id.tvPillow, R.id.et_height, R.id.et_weight, R.id.et_age,
            R.id.rgLying, R.id.rbLy, R.id.rbLc, R.id.rbLf, R.id.ivState, R.id.ivChecking};

    @Test
    public void launcherOpensTheGaugeScreen() throws Exception {
        open();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals("一键检测", bar.getTitle());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        for (int id : SHOWN) {
            assertTrue(activity.getResources().getResourceEntryName(id), view(id).isShown());
        }
        assertEquals(View.GONE, view(R.id.tv_gauge_hint).getVisibility());
    }

    @Test
    public void arrowSwitchesTheSideAndResetsTheGauge() throws Exception {
        openWithBed();
        press();
        // After fifteen run steps the label reads "(适中)", so the switch below has a non-empty
        // reading to clear.
        run(15);
        TextView label = view(R.id.tv_gauge_hardness);
        assertEquals("(适中)", label.getText().toString());
        // The first click shows the right-side image and zeroes the bar, the number and the label;
        // the second click returns to the left image.
        view(R.id.iv_guage_switch).performClick();
        assertTrue(shows(R.id.iv_guage_switch, R.mipmap.ic_guage_iv_right_normal));
        assertEquals(0, ((AnimatedProgressBar) view(R.id.pb_result)).getProgress());
        assertEquals("0", ((TextView) view(R.id.tv_gauge_val)).getText().toString());
        assertEquals("", label.getText().toString());
        view(R.id.iv_guage_switch).performClick();
        assertTrue(shows(R.id.iv_guage_switch, R.mipmap.ic_guage_iv_left_normal));
    }

    @Test
    public void eachPostureShowsItsImageAndIsTheOneACheckUses() throws Exception {
        open();
        int[][] postures = {{R.id.rbLc, R.mipmap.ic_lc}, {R.id.rbLf, R.mipmap.ic_lf}, {R.id.rbLy, R.mipmap.ic_ly}};
        for (int[] posture : postures) {
            view(posture[0]).performClick();
            assertTrue(shows(R.id.ivState, posture[1]));
        }
        connectBed();
        // With the bed connected and this posture chosen, starting the check swaps the still image
        // for the animation; assertFalse only passes after all twenty tries of shows().
        view(R.id.rbLc).performClick();
        fill("170", "65", "30");
        press();
        assertTrue(shows(R.id.ivState, R.mipmap.lcanim));
        assertFalse(shows(R.id.ivState, R.mipmap.ic_lc));
    }

    /** Whether the view, drawn, has the image's colours (Glide loads on its own threads). */
    private boolean shows(int viewId, int mipmap) throws InterruptedException {
        Bitmap image = BitmapFactory.decodeResource(activity.getResources(), mipmap);
        View v = view(viewId);
        Bitmap drawn = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        // Up to 20 tries, each one run step plus 50 ms of real time; eraseColor(0) wipes the
        // previous try's drawing first.
        for (int i = 0; i < 20; i++) {
            run(1);
            drawn.eraseColor(0);
            v.draw(new Canvas(drawn));
            if (samePixel(image, drawn, 2) && samePixel(image, drawn, 8)) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The pixels at 1/part of the width and height. */
    private static boolean samePixel(Bitmap a, Bitmap b, int part) {
        // Sampling at a fraction lets bitmaps of different sizes compare: for a 48x48 image in a
        // 96x96 view, part 2 reads (24,24) against (48,48). The ARGB values must match exactly.
        return a.getPixel(a.getWidth() / part, a.getHeight() / part) == b.getPixel(b.getWidth() / part, b.getHeight() / part);
    }
}
