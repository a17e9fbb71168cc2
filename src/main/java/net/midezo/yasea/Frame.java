/*
 * Turns a Bitmap into an NV21 byte frame. getBytes scales the bitmap to 1024 px wide, keeping the
 * aspect ratio with the height rounded down to a multiple of 32. It then encodes the pixels as
 * YUV420 semi-planar with V before U. width and height are set only inside getBytes, so the size
 * getters return 0 before its first successful scale. On an exception getBytes returns null.
 */
package net.midezo.yasea;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

public class Frame {

    private Context mContext;
    private int width, height;
    private Bitmap bitmap;

    public Frame(Context context, Bitmap bitmap) {
        this.mContext = context;
        this.bitmap = bitmap;
    }

    public byte[] getBytes() {
        return loadPreviewFrame();
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Rounds down to a multiple of 32 and adds 64. A width of 1024 gives 1024 + 64 = 1088, and
     * 1000 gives 992 + 64 = 1056.
     */
    public int getOutputWidth() {
        int outWidth = width;
        if (outWidth % 32 != 0) {
            outWidth -= outWidth % 32;
        }
        return outWidth + 64;
    }

    /**
     * Same rule as the width: a height of 576 gives 640, and 600 gives 576 + 64 = 640.
     */
    public int getOutputHeight() {
        int outHeight = height;
        if (outHeight % 32 != 0) {
            outHeight -= outHeight % 32;
        }

        return outHeight + 64;
    }

    private byte[] loadPreviewFrame() {
        byte[] frameData = null;
        try {
            Bitmap bitmap;
            int[] wh = getOptimalSize(this.bitmap.getWidth(), this.bitmap.getHeight());
            // A 1920x1080 source becomes 1024x576.
            bitmap = Bitmap.createScaledBitmap(this.bitmap, wh[0], wh[1], true);
            BitmapConverter converter = new BitmapConverter();
            // The size fields are set before conversion, so if convertToNV21 throws, they hold the
            // new size while null is returned.
            width = wh[0];
            height = wh[1];
            frameData = converter.convertToNV21(bitmap);
        } catch (Exception e) {
            // failed to load image. log & ignore
            Log.e("DisabledCameraFrameProv", "Failed to loadPreviewFrame");
        }
        return frameData;
    }

    private int[] getOptimalSize(int w, int h) {
        // For 1280x720: 1024 * 0.5625 = 576, and 576 % 32 = 0, so the result is 1024x576. For
        // 1000x1100: 1126, rounded down to 1120.
        int height = (int) (1024 * ((float) h / w));
        height -= (height % 32);
        return new int[]{1024, height};
    }

    private class BitmapConverter {
        byte[] convertToNV21(Bitmap bitmap) {
            int inputWidth = bitmap.getWidth();
            int inputHeight = bitmap.getHeight();
            // One ARGB int per pixel, row by row.
            int[] argb = new int[inputWidth * inputHeight];
            bitmap.getPixels(argb, 0, inputWidth, 0, 0, inputWidth, inputHeight);
            // A full Y plane plus a quarter-resolution interleaved V/U plane. For 1024x576 that is
            // 589824 + 294912 = 884736 bytes.
            byte[] yuv = new byte[inputWidth * inputHeight * 3 / 2];
            encodeYUV420SP(yuv, argb, inputWidth, inputHeight);
            // A source already at the frame size is not scaled: it is the caller's and stays.
            if (bitmap != Frame.this.bitmap) {
                bitmap.recycle();
            }
            return yuv;
        }

        /**
         * Uses the fixed-point studio-range BT.601 coefficients. The Y, U and V values are clamped
         * to 0..255 before they are stored.
         */
        void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width, int height) {
            final int frameSize = width * height;
            int yIndex = 0;
            // The chroma plane starts immediately after the width*height Y bytes.
            int uvIndex = frameSize;
            int R, G, B, Y, U, V;
            int index = 0;
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    // obtain the R, G, B components from the current pixel (32-bit ARGB data)
                    R = (argb[index] & 0xff0000) >> 16;
                    G = (argb[index] & 0xff00) >> 8;
                    B = (argb[index] & 0xff);

                    // calculate the Y, U, V components.
                    Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                    U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                    V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                    // place the calculated components for the current pixel into the YUV buffers
                    yuv420sp[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 :  Y));

                    // the V and U components are interleaved within the UV plane (NV21 order: V first).
                    if (j % 2 == 0 && index % 2 == 0) {
                        yuv420sp[uvIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                        yuv420sp[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                    }

                    index++;
                }
            }
        }
    }
}
