/*
 * Immutable watermark settings, filled through a chained Builder and fixed at build(); fields
 * never set stay null or 0.
 */
package com.zalrevio.plugin.imagebrowser;

/**
 * The watermark drawn on a saved image (see DrawWaterMarkUtils.draw): the text, its colour and
 * background ("#RRGGBB" or "#AARRGGBB"), and its corner (1 start, 2 centre, 3 end on each axis).
 */
public class WaterPhotoOptions {

    public final String text;
    public final String textColor;
    public final String textBackground;
    public final int textHorizontalOrient;
    public final int textVerticalOrient;

    /**
     * Values are copied at construction, so later setter calls on the same builder do not change
     * an object already built.
     */
    private WaterPhotoOptions(Builder builder) {
        this.text = builder.text;
        this.textColor = builder.textColor;
        this.textBackground = builder.textBackground;
        this.textHorizontalOrient = builder.textHorizontalOrient;
        this.textVerticalOrient = builder.textVerticalOrient;
    }

    /**
     * Every setter returns the builder, so calls chain; an orient left unset stays 0, outside the
     * 1 to 3 range described above.
     */
    public static class Builder {
        private String text;
        private String textColor;
        private String textBackground;
        private int textHorizontalOrient;
        private int textVerticalOrient;

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setTextColor(String textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder setTextBackgroundColor(String textBackground) {
            this.textBackground = textBackground;
            return this;
        }

        public Builder setTextHorizontalOrient(int textHorizontalOrient) {
            this.textHorizontalOrient = textHorizontalOrient;
            return this;
        }

        public Builder setTextVerticalOrient(int textVerticalOrient) {
            this.textVerticalOrient = textVerticalOrient;
            return this;
        }

        /**
         * Each call returns a new object, so one builder can yield several option sets.
         */
        public WaterPhotoOptions build() {
            return new WaterPhotoOptions(this);
        }
    }
}
