package com.zalrevio.plugin.imagebrowser;

import java.util.Arrays;

/**
 * Settings of the browser that is opening: save on long press, the watermark and the toolbar. The
 * pages read them through getInstance(); each open installs new ones with Builder.build().
 */
public class GlobalImageBrowserParams {

    private static GlobalImageBrowserParams sInstance = new Builder().create();

    private final boolean saveOnLongPress;
    private final ToolbarParams toolbarParams;
    private final WaterPhotoOptions waterPhotoOptions;

    private GlobalImageBrowserParams(Builder builder) {
        this.saveOnLongPress = builder.saveOnLongPress;
        this.toolbarParams = builder.toolbarParams;
        this.waterPhotoOptions = builder.waterPhotoOptions;
    }

    /**
     * The settings of the last build(), or the defaults (no save, no toolbar, no watermark).
     */
    public static GlobalImageBrowserParams getInstance() {
        return sInstance;
    }

    public boolean isSaveOnLongPress() {
        return saveOnLongPress;
    }

    /**
     * Null when no toolbar is to be shown.
     */
    public ToolbarParams getToolbarParams() {
        return toolbarParams;
    }

    public WaterPhotoOptions getWaterPhotoOptions() {
        return waterPhotoOptions;
    }

    public static class Builder {
        private boolean saveOnLongPress;
        private ToolbarParams toolbarParams;
        private WaterPhotoOptions waterPhotoOptions;

        public Builder setSaveOnLongPress(boolean saveOnLongPress) {
            this.saveOnLongPress = saveOnLongPress;
            return this;
        }

        public Builder setToolbarParams(ToolbarParams toolbarParams) {
            this.toolbarParams = toolbarParams;
            return this;
        }

        public Builder setWaterOptions(WaterPhotoOptions waterPhotoOptions) {
            this.waterPhotoOptions = waterPhotoOptions;
            return this;
        }

        private GlobalImageBrowserParams create() {
            return new GlobalImageBrowserParams(this);
        }

        /**
         * Installs the settings as the global instance, replacing those of the previous open.
         */
        public GlobalImageBrowserParams build() {
            sInstance = create();
            return sInstance;
        }
    }

    /**
     * The "change picture" toolbar. savePhotoOptions lists the ways offered: 1 the camera, 2 the
     * album.
     */
    public static class ToolbarParams {
        private boolean show;
        private boolean showChange;
        private int[] savePhotoOptions;

        public void setShow(boolean show) {
            this.show = show;
        }

        public void setShowChange(boolean showChange) {
            this.showChange = showChange;
        }

        public boolean showChange() {
            return showChange;
        }

        public void setSavePhotoOptions(int[] savePhotoOptions) {
            this.savePhotoOptions = savePhotoOptions;
        }

        public int[] getSavePhotoOptions() {
            return savePhotoOptions;
        }

        @Override
        public String toString() {
            return "ToolbarParams{" +
                    "show=" + show +
                    ", showChange=" + showChange +
                    ", savePhotoOptions=" + Arrays.toString(savePhotoOptions) +
                    '}';
        }
    }
}
