/*
 * Drives the page's image-pick plugin call through MainActivity under Robolectric and checks both
 * ways the chooser can end. For a picked image, the first test serves a generated PNG from a
 * content URI and starts a local MiddleTier HTTPS server for the upload. It then checks the image
 * URL the page receives, and the fields and image the server kept. For a cancelled pick, the page
 * must get back the URL it passed in. Both tests begin with pick, which opens the chooser and
 * asserts that it is one.
 */
package com.bratazo.bratazo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpsServer;

import middletier.MiddleTier;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.util.Map;

import javax.imageio.ImageIO;

public class ImagePickTest extends JobTest {

    private static final String OLD_URL = "https://apps-backend.example/apps/ImageServlet/old";

    /** The page's formspider://ImagePickerPlugin/pick call; returns the picker it opened. */
    private static IntentForResult pick(MainActivity activity) throws Exception {
        // The second and third arguments are URL-encoded; the third is later expected at the
        // server as the name and in_delta_xml text fields.
        open("formspider://ImagePickerPlugin/pick/photo&" + URLEncoder.encode(OLD_URL, "UTF-8") + "&"
                + URLEncoder.encode("name=photo;in_delta_xml=<photo a=\"1\"/>", "UTF-8"));
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        return picker;
    }

    @Test
    public void aPickedImageIsUploadedAndThePageGetsItsUrl() throws Exception {
        HttpsServer middleTier = MiddleTier.start(Path.of("stubs/server/keystore.p12"));
        // images is static, and upload numbers each new path from its size, so clearing it first
        // makes this upload land at /ImageServlet/1.
        MiddleTier.images.clear();
        try {
            MainActivity activity = launch(launcherIntent()).get();
            IntentForResult picker = pick(activity);

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // The width and height read back at the end must still be 800 and 700, which shows the
            // uploaded image kept its size.
            ImageIO.write(new BufferedImage(800, 700, BufferedImage.TYPE_INT_RGB), "png", png);
            Uri picked = Uri.parse("content://media/external/images/1");
            shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked,
                    () -> new ByteArrayInputStream(png.toByteArray()));
            // Delivers an OK result carrying the picked URI, whose stream was registered just
            // above, as if the user had chosen it.
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));

            // The upload and its reply arrive from other threads, so awaitCall keeps idling the
            // main looper until the page gets pickSuccessful with the server's /ImageServlet/1
            // URL.
            awaitCall("ImagePickerPlugin/pickSuccessful/photo&"
                    + URLEncoder.encode("https://apps-backend.example/apps/ImageServlet/1", "UTF-8"));
            assertEquals(Map.of("name", "photo", "in_delta_xml", "<photo a=\"1\"/>"), MiddleTier.lastFields);
            BufferedImage uploaded = ImageIO.read(new ByteArrayInputStream(MiddleTier.images.get("/ImageServlet/1")));
            assertEquals(800, uploaded.getWidth());
            assertEquals(700, uploaded.getHeight());
        } finally {
            // Stops the server without delay in the finally block, so it closes even when an
            // assertion fails.
            middleTier.stop(0);
        }
    }

    @Test
    public void aCancelledPickGivesThePageItsOldUrl() throws Exception {
        MainActivity activity = launch(launcherIntent()).get();
        IntentForResult picker = pick(activity);

        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);

        assertEquals(call("ImagePickerPlugin/pickCancel/photo&" + URLEncoder.encode(OLD_URL, "UTF-8")), pageGot());
    }
}
