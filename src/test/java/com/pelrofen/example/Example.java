/*
 * Builds an Activity holding an ImageEditView and a MagnifierView over a drawn test scan, then
 * drags one crop corner with synthetic touches. The listener ties the two views together: each
 * reported touch point moves the loupe through the editor's image matrix, and the end of a move
 * dismisses it. The screen is saved as a PNG in the middle of the drag, and the region is printed
 * in raw pixels before and after.
 */
package com.pelrofen.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.pelrofen.view.AuthHelper;
import com.pelrofen.view.ImageEditView;
import com.pelrofen.view.MagnifierView;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * What an app using the library does: an Activity with the crop editor and the loupe, one corner
 * dragged. Run: mvn -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {
    @Test
    public void cropAScan() throws Exception {
        // Robolectric builds and starts a bare Activity to host the views. The licence result is
        // only printed, so the crop steps below run whatever it is.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("licence code: " + new AuthHelper().initIDCardScan(activity, "made-up-key"));

        // A 300x200 dark-grey scan with a white sheet from (40, 30) to (260, 170), so the sheet's
        // corners are visible targets for the drag.
        Bitmap scan = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        scan.eraseColor(Color.DKGRAY);
        Paint paper = new Paint();
        paper.setColor(Color.WHITE);
        new Canvas(scan).drawRect(40, 30, 260, 170, paper);

        FrameLayout content = new FrameLayout(activity);
        ImageEditView editView = new ImageEditView(activity);
        MagnifierView magnifier = new MagnifierView(activity, (AttributeSet) null);
        content.addView(editView);
        content.addView(magnifier);
        activity.setContentView(content);

        editView.setDrapPoint(1);
        // The bitmap stands for a 600x400 raw image, which is why setFullRegion gets the scale
        // 0.5; getRegion(false) reports raw pixels.
        editView.setRawImageBounds(new int[]{600, 400});
        editView.loadDrawBitmap(scan);
        editView.setFullRegion(0.5f, null);
        magnifier.setImage(scan, new RectF(0, 0, 300, 200), 60, 60, null);
        editView.setOnCornorChangeListener(new ImageEditView.OnCornorChangeListener() {
            public void onCornorChanged() {
            }

            public void onClickPoint(float px, float py) {
                magnifier.update(px, py, 0, editView.getImageMatrix());
            }

            public void onPreMove() {
            }

            public void onPostMove() {
                magnifier.dismiss();
            }
        });
        // Runs the queued layout so the views have a size and the editor has an image matrix
        // before any point is mapped.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("region before: " + Arrays.toString(editView.getRegion(false)));

        // Bitmap (0, 0) is the full region's top-left corner and (40, 30) is the sheet's top-left
        // corner; mapPoints turns both into the view coordinates that the touch events use.
        float[] corner = {0, 0, 40, 30};
        editView.getImageMatrix().mapPoints(corner);
        long now = SystemClock.uptimeMillis();
        editView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, corner[0], corner[1], 0));
        editView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, corner[2], corner[3], 0));

        // The picture is taken before ACTION_UP because onPostMove dismisses the loupe, so only at
        // this point does the saved image show it.
        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/example.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Ending the drag calls onPostMove and so hides the loupe; the printed region then has its
        // first corner moved onto the sheet.
        editView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, corner[2], corner[3], 0));
        System.out.println("region after: " + Arrays.toString(editView.getRegion(false)));
    }
}
