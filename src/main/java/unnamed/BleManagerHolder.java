/*
 * Lazily builds one shared FileCache over the directory FileCache.getCacheDir gives for the
 * application context; synchronized keeps concurrent first calls from creating two.
 */
package unnamed;

import com.talrorex.mobile.NoxApplication;

public class BleManagerHolder {

    public static FileCache instance;

    public static synchronized FileCache getInstance() {
        if (BleManagerHolder.instance == null) {
            BleManagerHolder.instance = new FileCache(FileCache.getCacheDir(NoxApplication.getAppContext()));
        }
        return BleManagerHolder.instance;
    }

}
