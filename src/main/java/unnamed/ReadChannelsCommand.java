package unnamed;

public class ReadChannelsCommand extends SignalImpl {
    public ReadChannelsCommand(ChannelInfo info) {
		super(info);
	}

	@Override
	public SampleReader getChannel() {
        // Every call registers a new reader, so repeated calls add more readers.
        ResponseImpl response = new ResponseImpl(getMin());
		getReaderRegistry().register(response);
        return response;
	}

}
