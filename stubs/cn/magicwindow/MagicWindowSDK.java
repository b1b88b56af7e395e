// Stand-in for MagicWindow's MagicWindowSDK: no link service here; it keeps the configuration it is started with.
package cn.magicwindow;

public class MagicWindowSDK {
    static MWConfiguration configuration;

    public static void initSDK(MWConfiguration configuration) {
        MagicWindowSDK.configuration = configuration;
    }
}
