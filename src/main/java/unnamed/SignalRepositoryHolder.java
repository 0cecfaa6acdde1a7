package unnamed;

import com.talrorex.mobile.NoxApplication;

public class SignalRepositoryHolder
{
    public static CommandHandler instance;

    public static synchronized CommandHandler getInstance()
    {
        // Creates one shared CommandHandler on first use. The method is synchronized, so concurrent
        // first calls build only one.
        if ( instance == null )
        {
            instance = new CommandHandler( ChannelRegistryHolder.getInstance(),
                                          CommandHandler.buildLabelMap( NoxApplication.getAppContext() ) );
        }

        return instance;
    }
}
