/*
 * Runs a background worker that feeds raw byte chunks into a PacketParser, takes packets from a
 * queue that the parser shares, passes each one to the subclass's handleMessage, and calls
 * sendNext as the hook for outgoing work. onDataReceived queues raw bytes and, in CMD mode, wakes
 * the worker through lock and responseReady. connect joins any live earlier worker, clears both
 * queues and starts a new one. disconnect clears running so the loop ends and calls reset on the
 * worker thread. The shared tracker, handler and registry come from holder singletons.
 */
package unnamed;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class MessageManager implements Transport
{
	// Action flags
	public volatile boolean responseReady = false;
	public final Object lock = new Object();
	
	// Work units
	public final BlockingQueue<byte[]> rawQueue;
	public final BlockingQueue<Packet> cmdQueue;
	public final DeviceStateTracker encoder;
	public final CommandHandler decoder;
	public final ChannelRegistry sender;
	public PacketParser transport;
	
	// Processor flags
	public volatile boolean running = false;
	public final Transport.MessageKind mode;
	private Thread workerThread;
	
	// Activity timestamp
	public long lastActivityTime;
	
	public MessageManager(Transport.MessageKind mode)
	{
		this.mode = mode;
		
		this.rawQueue = new LinkedBlockingQueue<byte[]>();
		this.cmdQueue = new LinkedBlockingQueue<Packet>();
		
		this.encoder = DeviceStateTrackerHolder.getInstance();
		this.decoder = SignalRepositoryHolder.getInstance();
		this.sender = ChannelRegistryHolder.getInstance();
		
		if (this.mode == Transport.MessageKind.CMD)
		{
			this.transport = new PacketParser(cmdQueue, "CMD");
		}
		else if (this.mode == Transport.MessageKind.DATA)
		{
			this.transport = new PacketParser(cmdQueue, "DATA");
		}
	}
	
	@Override
	public void connect()
	{
		Logger.debug("Starting Manager, is cmd ? %b", mode == Transport.MessageKind.CMD);
		
		// Let a previous worker finish its final reset before the queues are reused.
		Thread previous = workerThread;
		// The current thread is skipped because joining itself would block forever.
		if (previous != null && previous != Thread.currentThread() && previous.isAlive())
		{
			running = false;
			synchronized (lock)
			{
				// Wakes the old worker if it is waiting on lock, so it sees running as false and
				// exits.
				lock.notifyAll();
			}
			boolean interrupted = false;
			// The join is retried until the old thread ends, and any interrupt is remembered and
			// restored afterwards rather than abandoning the wait.
			while (previous.isAlive())
			{
				try
				{
					previous.join();
				}
				catch (InterruptedException e)
				{
					interrupted = true;
				}
			}
			if (interrupted)
			{
				Thread.currentThread().interrupt();
			}
		}
		
		// The queues are cleared only after the old worker has run its own reset, so the new
		// worker never sees leftover bytes or packets.
		rawQueue.clear();
		cmdQueue.clear();
		
		running = true;
		
		workerThread = new Thread(worker);
		workerThread.start();
	}
	
	@Override
	public void disconnect()
	{
		Logger.debug("Stopping Manager");
		
		running = false;
		
		synchronized (lock)
		{
			// The worker's wait also times out every 1000 ms, so it notices running is false even
			// if this notify arrives while it is not waiting.
			lock.notify();
		}
	}
	
	@Override
	public void onDataReceived(byte[] bytes)
	{
		try
		{
			rawQueue.put(bytes);
			
			if (mode == Transport.MessageKind.CMD)
			{
				synchronized (lock)
				{
					// The flag is set while holding lock, so the worker's check-then-wait loop
					// cannot miss the wakeup.
					responseReady = true;
					lock.notify();
				}
			}
		}
		catch (InterruptedException e)
		{
			Logger.error("InterruptedException in addRawResponse");
			
			e.printStackTrace();
		}
	}
	
	@Override
	public final boolean isConnected()
	{
		return running;
	}
	
	public void reset()
	{
		responseReady = false;
		rawQueue.clear();
		cmdQueue.clear();
	}
	
	public abstract void handleMessage(Packet p);
	
	/**
	 * The default reports that nothing was sent, so a CMD worker with empty queues goes on to
	 * wait.
	 */
	public boolean sendNext() throws InterruptedException
	{
		return false;
	}
	
	public final Runnable worker = new Runnable()
	{
		public byte[] currentBytes;
		
		@Override
		public void run()
		{
			Logger.debug("loop starting, is cmd ? %b", mode == Transport.MessageKind.CMD);
			
			while (running)
			{
				boolean alreadySent = false;
				
				try
				{
					// take is called only after an isEmpty check, so it normally returns at once
					// instead of blocking the loop.
					if (!rawQueue.isEmpty())
					{
						// Additionally: refresh last communication time
						lastActivityTime = System.currentTimeMillis();
						
						currentBytes = rawQueue.take();
						
						if (currentBytes != null)
						{
							transport.feed(currentBytes, 0, currentBytes.length);
						}
						
						alreadySent = true;
					}
					
					if (!cmdQueue.isEmpty())
					{
						Packet toProcess = cmdQueue.take();
						
						handleMessage(toProcess);
						
						alreadySent = true;
					}
					
					// After any raw or packet work the loop restarts without waiting and ignores
					// sendNext's result; only an idle pass lets sendNext decide whether to wait.
					if (alreadySent)
					{
						sendNext();
						
						continue;
					}
					else
					{
						alreadySent = sendNext();
					}
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				
				// Nothing was processed: wait until a response arrives or the manager stops
				if (!alreadySent && mode == Transport.MessageKind.CMD)
				{
					synchronized (lock)
					{
						// Each wait lasts at most one second, after which the flags are checked
						// again.
						while (!isResponseReady() && running)
						{
							try
							{
								lock.wait(1000L);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
						
						// The flag is consumed, so one notification releases only one wait.
						responseReady = false;
					}
				}
			}
			
			Logger.debug("loop ending, is cmd ? %b", mode == Transport.MessageKind.CMD);
			
			reset();
		}
	};
	
	public boolean isResponseReady()
	{
		return responseReady;
	}
}
