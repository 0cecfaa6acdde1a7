/*
 * Gives each getChannel call a new TimestampedSession built from getMin and added to getScale.
 */
package unnamed;

public class ReadChannelsCommand extends SignalImpl {
    public ReadChannelsCommand(ChannelInfo info) {
		super(info);
	}

	@Override
	public SampleReader getChannel() {
        TimestampedSession response = new TimestampedSession(getMin());
		getScale().add(response);
        return response;
	}

}
