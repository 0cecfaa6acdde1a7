package unnamed;

public class ResponseHandlerHolder
{
	public static ResponseHandler instance;
	
	/**
	 * Synchronized so that racing first calls create only one handler.
	 */
	public synchronized static ResponseHandler getInstance()
	{
		if (instance == null)
		{
			instance = new ResponseHandler();
		}
		
		return instance;
	}
}
