package unnamed;

/**
 * Single accessor through which implementations expose their ConfigStore.
 */
public interface ConfigProvider {
    ConfigStore getConfig();
}
