package unnamed;

/**
 * Exposes the host configuration as a HostConfig.
 */
@Deprecated
public interface FragmentHostProvider extends ConfigProvider {

    HostConfig getConfig();
}
