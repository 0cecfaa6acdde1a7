package unnamed;

import com.talrorex.mobile.NoxApplication;

public class SignalRepositoryHolder
{
    public static SignalManager instance;

    public static synchronized SignalManager getInstance()
    {
        // Creates one shared SignalManager on first use. The method is synchronized, so concurrent
        // first calls build only one.
        if ( instance == null )
        {
            instance = new SignalManager( TdRegistry.getInstance(),
                                          SignalManager.buildLabelMap( NoxApplication.getInstance() ) );
        }

        return instance;
    }
}
