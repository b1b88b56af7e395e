// Stand-in for MagicWindow's MWConfiguration: the SDK's settings (log switch, channel), which no service reads here.
package cn.magicwindow;

import android.content.Context;

public class MWConfiguration {

    public MWConfiguration(Context context) {
    }

    public MWConfiguration setLogEnable(boolean logEnable) {
        return this;
    }

    public MWConfiguration setChannel(String channel) {
        return this;
    }
}
