// Stand-in for MagicWindow's MagicWindowSDK: there is no link service to start here.
package cn.magicwindow;

public class MagicWindowSDK {

    public static void initSDK(MWConfiguration configuration) {
    }
}
