/*
 * Binds native-lib functions; encrypt yields each block's file name.
 */
package cn.jalvivo.l2ea.source;

public class MC {
    public static native String encrypt(String hash, long index);
    public static native boolean checkSur(Object context);
    static {
        System.loadLibrary("native-lib");
    }
}
