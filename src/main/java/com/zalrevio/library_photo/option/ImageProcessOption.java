package com.zalrevio.library_photo.option;

import java.util.List;

/**
 * Filled from the page's JSON by Gson. Unless keepOrigin, the image is scaled to fit width by
 * height; ratio is the JPEG quality (1: unchanged); a watermark config draws a text band.
 */
public class ImageProcessOption {

    private boolean keepOrigin;
    private float ratio = 1f;
    private int width = 1080;
    private int height = 1920;
    private boolean saveToAlbum;
    private WatermarkConfig watermarkConfig;

    public boolean isKeepOrigin() {
        return keepOrigin;
    }

    public float getRatio() {
        return ratio;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isSaveToAlbum() {
        return saveToAlbum;
    }

    public WatermarkConfig getWatermarkConfig() {
        return watermarkConfig;
    }

    /**
     * One row per text column, on a band of textBackground at the bottom unless boardPosition
     * says top or center.
     */
    public static class WatermarkConfig {

        public enum TextAlignment {
            left, center, right
        }

        public enum BoardPosition {
            top, center, bottom
        }

        private List<TextColumn> textColumns;
        private TextAlignment textAlignment = TextAlignment.left;
        private String textBackground = "#66000000";
        private BoardPosition boardPosition = BoardPosition.bottom;

        public List<TextColumn> getTextColumns() {
            return textColumns;
        }

        public TextAlignment getTextAlignment() {
            return textAlignment;
        }

        public String getTextBackground() {
            return textBackground;
        }

        public BoardPosition getBoardPosition() {
            return boardPosition;
        }

        public static class TextColumn {

            private String textColor = "#FFFFFF";
            private String iconPath;
            private String text;

            public String getTextColor() {
                return textColor;
            }

            public String getIconPath() {
                return iconPath;
            }

            public String getText() {
                return text;
            }
        }
    }
}
