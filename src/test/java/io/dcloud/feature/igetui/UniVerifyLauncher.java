/*
 * Runs as one Robolectric test with native graphics on a 360 by 740 dp screen, so the page is
 * really drawn; nothing is asserted.
 */
package io.dcloud.feature.igetui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The host's part: starts the page with -DfullScreen=true|false and -Dstyle=FILE (the style JSON),
 * and writes what its window shows to target/univerify.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class UniVerifyLauncher {
    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UniVerifyActivity.class);
        // Boolean.getBoolean is true only when the property equals "true", case ignored; without
        // it the page opens floating.
        intent.putExtra("fullScreen", Boolean.getBoolean("fullScreen"));
        String style = System.getProperty("style");
        if (style != null) {
            // Read as UTF-8 so non-ASCII text in the style JSON keeps its characters; without
            // -Dstyle no style extra is put.
            intent.putExtra("uni_verify_style", new String(Files.readAllBytes(Paths.get(style)), "UTF-8"));
        }
        UniVerifyActivity activity = Robolectric.buildActivity(UniVerifyActivity.class, intent).setup().visible().get();
        View window = activity.getWindow().getDecorView();
        // createBitmap throws if either size is zero, so this relies on setup().visible() having
        // laid the window out.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // FileOutputStream creates no folders, so target must exist in the working directory; PNG
        // ignores the quality 100.
        try (FileOutputStream out = new FileOutputStream("target/univerify.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The page is drawn in " + Paths.get("target/univerify.png").toAbsolutePath());
    }
}
