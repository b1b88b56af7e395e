/*
 * Decides whether a bitmap shows content by counting pixels that isPixelPass accepts, meaning they
 * are neither near white, near black nor pure gray. isNotWhiteScreen needs a single such pixel,
 * while isNotWhiteScreenTemp needs them to reach five percent of all pixels.
 */
package com.zalrevio.core.utils;

import android.graphics.Bitmap;

public class WhiteScreenDetector {

    /**
     * Percentage of passing pixels at which isNotWhiteScreenTemp answers true.
     */
    private static final double WHITE_SCREEN_THRESHOLD = 5;

    public static boolean isNotWhiteScreenTemp(Bitmap bitmap){
        int total = bitmap.getWidth() * bitmap.getHeight();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int nonWhiteCount = 0;

        for(int row = 0; row < height; row++) {
            for(int col = 0; col < width; col++) {
                int pixel = pixels[row * width + col];
                if(isPixelPass(pixel)) {
                    nonWhiteCount++;
                    // Returns as soon as the share reaches the threshold; for a 100 by 100 bitmap
                    // that happens at the 500th passing pixel.
                    double percentage = nonWhiteCount * 100.0 / total;
                    if(percentage >= WHITE_SCREEN_THRESHOLD) {
                        return true;
                    }
                }
            }
        }

        double percentage = nonWhiteCount * 100.0 / total;
        return percentage >= WHITE_SCREEN_THRESHOLD;
    }

    public static boolean isNotWhiteScreen(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for(int row = 0; row < height; row++) {
            for(int col = 0; col < width; col++) {
                int pixel = pixels[row * width + col];
                if(isPixelPass(pixel)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isPixelPass(int pixelColor) {
        // Alpha is ignored, and each channel is read as 0 to 255. For pure red, 255, 0, 0, the
        // pixel is not white, not black and not gray, so it passes.
        int red = (pixelColor & 0x00FF0000) >> 16;
        int green = (pixelColor & 0x0000FF00) >> 8;
        int blue = pixelColor & 0x000000FF;

        boolean isWhite = red > 245 && green > 245 && blue > 245;
        boolean isBlack = red < 10 && green < 10 && blue < 10;
        boolean isGray = red == green && red == blue; // 去除白屏下黑字的边缘

        return !isWhite && !isBlack && !isGray;
    }

}
