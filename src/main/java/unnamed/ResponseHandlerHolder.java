/*
 * Creates one shared ConnectionTracker on first use; because getInstance is synchronized,
 * concurrent first calls create only one.
 */
package unnamed;

public class ResponseHandlerHolder
{
	public static ConnectionTracker instance;
	
	public synchronized static ConnectionTracker getInstance()
	{
		if (instance == null)
		{
			instance = new ConnectionTracker();
		}
		
		return instance;
	}
}
