/*
 * Follows the launcher's cold-start routing to its first screen, prints that screen's visible
 * texts, and draws the screen into a PNG. Phone.coldStart gives the intent to follow, and the
 * class it names is built through Robolectric's lifecycle. The decor view is then measured, laid
 * out and drawn at 1080×1920. The server started first is stopped in the finally block even when a
 * step throws.
 */
package com.meltera.idp4;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.server.IdentityServer;

/**
 * The program's start here (README): Robolectric starts the launcher from the manifest, with the
 * stand-in server running, and the screen it routes to is printed as text and saved as
 * target/first-screen.png. Run with: mvn -q test -Dtest=FirstScreen
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstScreen {
    @Test
    public void start() throws Exception {
        Phone.startServer();
        try {
            android.content.Intent next = Phone.coldStart();
            // asSubclass throws ClassCastException for a class that is not an Activity; setup()
            // runs create, start and resume so the views exist before they are read.
            Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            Phone.waitFor("first screen", () -> true);
            System.out.println("First screen: " + screen.getClass().getSimpleName());
            View root = screen.getWindow().getDecorView();
            print(root);
            // EXACTLY specs force the whole tree to this size whatever its views ask for; without
            // measure and layout the views keep zero size and draw nothing.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/first-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png.getAbsolutePath());
        } finally {
            IdentityServer.stop();
        }
    }

    /**
     * Walks the tree depth first in child order, and a view that is not VISIBLE is skipped with
     * its whole subtree. For example, an empty field with hint "Password" prints "  [Password]",
     * while an empty TextView with no hint prints nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText()
                    + (((TextView) view).getHint() != null ? "  (" + ((TextView) view).getHint() + ")" : ""));
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            System.out.println("  [" + ((TextView) view).getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
