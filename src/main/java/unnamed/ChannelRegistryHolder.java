/*
 * Lazily creates one ChannelRegistry over QueueManager's instance and returns it on every later
 * call.
 */
package unnamed;

public class ChannelRegistryHolder {
  public static ChannelRegistry instance;
  
  /**
   * Synchronized so that concurrent first calls cannot each build a separate registry.
   */
  public static synchronized ChannelRegistry getInstance() {
    if (instance == null) {
      instance = new ChannelRegistry(QueueManager.getInstance());
    }
    return instance;
  }
}
