// Stand-in for MagicWindow's MWConfiguration: the SDK's settings (log switch, channel).
package cn.magicwindow;

import android.content.Context;

public class MWConfiguration {
    final Context context;
    boolean logEnable;
    String channel;

    public MWConfiguration(Context context) {
        this.context = context;
    }

    public MWConfiguration setLogEnable(boolean logEnable) {
        this.logEnable = logEnable;
        return this;
    }

    public MWConfiguration setChannel(String channel) {
        this.channel = channel;
        return this;
    }
}
