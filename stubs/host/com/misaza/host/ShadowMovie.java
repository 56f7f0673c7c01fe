// Host stand-in for android.graphics.Movie's native GIF decoder (Robolectric has no shadow for Movie, and the real
// one decodes nothing on the host): a Robolectric shadow that decodes the GIF's frames for real with javax.imageio,
// composes them onto the logical screen (offsets, transparency, disposal) and draws the frame at the set time.
// Registered for every test and the start command through src/test/resources/robolectric.properties.
package com.misaza.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

@Implements(Movie.class)
public class ShadowMovie {
    private int width, height, duration, time;
    private final List<int[]> frames = new ArrayList<>();
    private final List<Integer> frameEnds = new ArrayList<>(); // end time of each frame, ms
    private final List<Bitmap> bitmaps = new ArrayList<>();

    @Implementation
    protected static Movie decodeStream(InputStream is) {
        if (is == null) return null;
        try {
            return decode(is.readAllBytes());
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected static Movie decodeByteArray(byte[] data, int offset, int length) {
        byte[] bytes = new byte[length];
        System.arraycopy(data, offset, bytes, 0, length);
        return decode(bytes);
    }

    private static Movie decode(byte[] bytes) {
        // The real decoders give Movie a native handle; here it gets the fixed value 1, and the
        // frames live only in this shadow's fields.
        Movie movie = ReflectionHelpers.callConstructor(Movie.class, ReflectionHelpers.ClassParameter.from(long.class, 1L));
        ShadowMovie decoded = Shadow.extract(movie);
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            Node screen = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
            int w = attr(screen, "logicalScreenWidth"), h = attr(screen, "logicalScreenHeight");
            int[] canvas = new int[w * h];
            int count = reader.getNumImages(true);
            for (int i = 0; i < count; i++) {
                BufferedImage image = reader.read(i);
                Node meta = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                Node descriptor = child(meta, "ImageDescriptor"), control = child(meta, "GraphicControlExtension");
                int left = attr(descriptor, "imageLeftPosition"), top = attr(descriptor, "imageTopPosition");
                String disposal = control == null ? "none" : control.getAttributes().getNamedItem("disposalMethod").getNodeValue();
                int[] previous = "restoreToPrevious".equals(disposal) ? canvas.clone() : null;
                for (int y = 0; y < image.getHeight() && top + y < h; y++) {
                    for (int x = 0; x < image.getWidth() && left + x < w; x++) {
                        int argb = image.getRGB(x, y);
                        if ((argb >>> 24) != 0) canvas[(top + y) * w + left + x] = argb;
                    }
                }
                decoded.frames.add(canvas.clone());
                decoded.duration += control == null ? 0 : attr(control, "delayTime") * 10;
                decoded.frameEnds.add(decoded.duration);
                decoded.bitmaps.add(null);
                if ("restoreToBackgroundColor".equals(disposal)) {
                    for (int y = top; y < Math.min(h, top + image.getHeight()); y++) {
                        for (int x = left; x < Math.min(w, left + image.getWidth()); x++) canvas[y * w + x] = 0;
                    }
                } else if (previous != null) {
                    canvas = previous;
                }
            }
            reader.dispose();
            decoded.width = w;
            decoded.height = h;
        } catch (Exception e) {
            return null; // not a GIF, as the real decoder gives
        }
        return decoded.frames.isEmpty() ? null : movie;
    }

    private static Node child(Node parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals(name)) return n;
        }
        return null;
    }

    private static int attr(Node node, String name) {
        return Integer.parseInt(node.getAttributes().getNamedItem(name).getNodeValue());
    }

    /**
     * Empty body: the real Movie frees its native movie here, while this shadow has nothing native
     * to free.
     */
    @Implementation
    protected static void nativeDestructor(long nativeMovie) {
    }

    @Implementation
    protected int width() {
        return width;
    }

    @Implementation
    protected int height() {
        return height;
    }

    @Implementation
    protected int duration() {
        return duration;
    }

    @Implementation
    protected boolean setTime(int relativeMilliseconds) {
        int clamped = Math.max(0, Math.min(relativeMilliseconds, duration));
        boolean changed = frameAt(clamped) != frameAt(time);
        time = clamped;
        return changed;
    }

    private int frameAt(int ms) {
        int i = 0;
        while (i < frameEnds.size() - 1 && ms >= frameEnds.get(i)) i++;
        return i;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y, Paint paint) {
        int index = frameAt(time);
        if (bitmaps.get(index) == null) {
            bitmaps.set(index, Bitmap.createBitmap(frames.get(index), width, height, Bitmap.Config.ARGB_8888));
        }
        canvas.drawBitmap(bitmaps.get(index), x, y, paint);
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y) {
        draw(canvas, x, y, null);
    }
}
