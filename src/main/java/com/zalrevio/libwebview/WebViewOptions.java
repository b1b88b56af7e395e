/*
 * Holds the display and plugin settings for a web view screen and carries them between components
 * as a Parcelable, with the nested NavigationBar holding the title bar settings. Callers fill an
 * instance through its setters, and the field initializers supply the defaults. writeToParcel
 * flattens the object, and either the Parcel constructor (through CREATOR) or readFromParcel
 * rebuilds it. These three methods must read and write the same fields in the same order and with
 * the same types, because a Parcel carries no field names and one mismatch shifts every later
 * value. NavigationBar follows the same scheme and is written inside the outer parcel.
 */
package com.zalrevio.libwebview;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Cordova Options
 */
public class WebViewOptions implements Parcelable {

    /**
     * 是否使用cordova插件
     */
    private boolean usePlugin;
    /**
     * 注入插件
     */
    private List<String> injectPlugins;
    /**
     * 强制横屏
     */
    private boolean forceLandSpace;
    /**
     * 添加长按图片
     */
    private boolean addImageLongPress;
    /**
     * 自动适配安全区域
     */
    private boolean adjustSafeArea;
    /**
     * 导航栏
     */
    private NavigationBar navigationBar;
    /**
     * 隐藏进度条
     */
    private boolean progressHide;
    /**
     * 进度条颜色
     */
    private String progressColor = "#008000";
    /**
     * 扩展UserAgent
     */
    private String appendUserAgent = "";

    public WebViewOptions() {
    }

    /**
     * Rebuilds an instance in the order writeToParcel wrote it. The field initializers run first
     * but are overwritten, so a parceled null progressColor stays null rather than falling back to
     * "#008000".
     */
    protected WebViewOptions(Parcel in) {
        // Each boolean travels as one byte, 1 for true and 0 for false, so any non-zero byte reads
        // back as true.
        usePlugin = in.readByte() != 0;
        injectPlugins = in.createStringArrayList();
        forceLandSpace = in.readByte() != 0;
        addImageLongPress = in.readByte() != 0;
        adjustSafeArea = in.readByte() != 0;
        // The NavigationBar class loader lets the Parcel find NavigationBar.CREATOR, and a null
        // navigationBar written by writeParcelable comes back as null here.
        navigationBar = in.readParcelable(NavigationBar.class.getClassLoader());
        progressHide = in.readByte() != 0;
        progressColor = in.readString();
        appendUserAgent = in.readString();
    }

    public boolean isUsePlugin() {
        return usePlugin;
    }

    public void setUsePlugin(boolean usePlugin) {
        this.usePlugin = usePlugin;
    }

    public List<String> getInjectPlugins() {
        return injectPlugins;
    }

    public void setInjectPlugins(List<String> injectPlugins) {
        this.injectPlugins = injectPlugins;
    }

    public boolean isForceLandSpace() {
        return forceLandSpace;
    }

    public void setForceLandSpace(boolean forceLandSpace) {
        this.forceLandSpace = forceLandSpace;
    }

    public boolean isAddImageLongPress() {
        return addImageLongPress;
    }

    public void setAddImageLongPress(boolean addImageLongPress) {
        this.addImageLongPress = addImageLongPress;
    }

    public boolean isAdjustSafeArea() {
        return adjustSafeArea;
    }

    public void setAdjustSafeArea(boolean adjustSafeArea) {
        this.adjustSafeArea = adjustSafeArea;
    }

    public NavigationBar getNavigationBar() {
        return navigationBar;
    }

    public void setNavigationBar(NavigationBar navigationBar) {
        this.navigationBar = navigationBar;
    }

    public boolean isProgressHide() {
        return progressHide;
    }

    public void setProgressHide(boolean progressHide) {
        this.progressHide = progressHide;
    }

    public String getProgressColor() {
        return progressColor;
    }

    public void setProgressColor(String progressColor) {
        this.progressColor = progressColor;
    }

    public String getAppendUserAgent() {
        return appendUserAgent;
    }

    public void setAppendUserAgent(String appendUserAgent) {
        this.appendUserAgent = appendUserAgent;
    }


    @Override
    public int describeContents() {
        // Returns 0 because none of the fields holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the wire format: usePlugin, injectPlugins, three flags,
        // navigationBar, progressHide, then the two strings. readFromParcel and the Parcel
        // constructor must match it exactly.
        dest.writeByte(this.usePlugin ? (byte) 1 : (byte) 0);
        dest.writeStringList(this.injectPlugins);
        dest.writeByte(this.forceLandSpace ? (byte) 1 : (byte) 0);
        dest.writeByte(this.addImageLongPress ? (byte) 1 : (byte) 0);
        dest.writeByte(this.adjustSafeArea ? (byte) 1 : (byte) 0);
        // Writes the nested bar as its class name followed by its own writeToParcel output,
        // passing the same flags through.
        dest.writeParcelable(this.navigationBar, flags);
        dest.writeByte(this.progressHide ? (byte) 1 : (byte) 0);
        dest.writeString(this.progressColor);
        dest.writeString(this.appendUserAgent);
    }

    /**
     * Refills this existing object in place, in the same order as the Parcel constructor; it must
     * be kept in step with writeToParcel whenever a field is added.
     */
    public void readFromParcel(Parcel source) {
        this.usePlugin = source.readByte() != 0;
        this.injectPlugins = source.createStringArrayList();
        this.forceLandSpace = source.readByte() != 0;
        this.addImageLongPress = source.readByte() != 0;
        this.adjustSafeArea = source.readByte() != 0;
        this.navigationBar = source.readParcelable(NavigationBar.class.getClassLoader());
        this.progressHide = source.readByte() != 0;
        this.progressColor = source.readString();
        this.appendUserAgent = source.readString();
    }

    /**
     * Parcel and Intent extras use this to rebuild instances through the Parcel constructor;
     * newArray only allocates an array of nulls of the given size.
     */
    public static final Creator<WebViewOptions> CREATOR = new Creator<WebViewOptions>() {
        @Override
        public WebViewOptions createFromParcel(Parcel source) {
            return new WebViewOptions(source);
        }

        @Override
        public WebViewOptions[] newArray(int size) {
            return new WebViewOptions[size];
        }
    };


    /**
     * Title bar settings. The defaults give a white bar with black buttons, an empty black title
     * of size 18, and the menu shown. The bar is parceled as a nested object of WebViewOptions.
     */
    public static class NavigationBar implements Parcelable {
        /**
         * '#ffffff'
         */
        private String color = "#ffffff";
        /**
         * '#000000'
         */
        private String buttonColor = "#000000";
        private String title = "";
        /**
         * '#000000'
         */
        private String titleColor = "#000000";
        /**
         * Default title size; the number is stored as is, and no unit is applied in this class.
         */
        private int titleSize = 18;
        /**
         * 隐藏菜单
         */
        private boolean hideMenu = false;

        public NavigationBar() {
        }

        /**
         * Reads the bar fields in the order the nested writeToParcel wrote them: four strings,
         * then the int size, then the menu flag byte.
         */
        protected NavigationBar(Parcel in) {
            color = in.readString();
            buttonColor = in.readString();
            title = in.readString();
            titleColor = in.readString();
            titleSize = in.readInt();
            hideMenu = in.readByte() != 0;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public String getButtonColor() {
            return buttonColor;
        }

        public void setButtonColor(String buttonColor) {
            this.buttonColor = buttonColor;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitleColor() {
            return titleColor;
        }

        public void setTitleColor(String titleColor) {
            this.titleColor = titleColor;
        }

        public int getTitleSize() {
            return titleSize;
        }

        public void setTitleSize(int titleSize) {
            this.titleSize = titleSize;
        }


        public boolean isHideMenu() {
            return hideMenu;
        }

        public void setHideMenu(boolean hideMenu) {
            this.hideMenu = hideMenu;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order is color, buttonColor, title, titleColor, titleSize, hideMenu; the Parcel
            // constructor and readFromParcel depend on exactly this sequence.
            dest.writeString(this.color);
            dest.writeString(this.buttonColor);
            dest.writeString(this.title);
            dest.writeString(this.titleColor);
            dest.writeInt(this.titleSize);
            dest.writeByte(this.hideMenu ? (byte) 1 : (byte) 0);
        }

        public void readFromParcel(Parcel source) {
            this.color = source.readString();
            this.buttonColor = source.readString();
            this.title = source.readString();
            this.titleColor = source.readString();
            this.titleSize = source.readInt();
            this.hideMenu = source.readByte() != 0;
        }

        /**
         * Lets readParcelable in the outer class recreate the bar through the Parcel constructor.
         */
        public static final Creator<NavigationBar> CREATOR = new Creator<NavigationBar>() {
            @Override
            public NavigationBar createFromParcel(Parcel source) {
                return new NavigationBar(source);
            }

            @Override
            public NavigationBar[] newArray(int size) {
                return new NavigationBar[size];
            }
        };
    }
}
