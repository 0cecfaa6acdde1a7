package unnamed;

import java.util.ArrayList;
import java.util.List;

public class ReferentialSignalList  extends SampleList {
    public final Sensor primarySignals;
    public final Sensor secondarySignals;

    public ReferentialSignalList(Sensor primary, Sensor secondary) {
        primarySignals = primary;
        secondarySignals = secondary;
    }

    // Wraps the frames of the primary signals that this list does not hold yet
    public final void syncSignals() {
        List<SampleReader> newFrames = null;
        int firstIndex = 0;

        // Wrappers are built under the read lock, and the write lock is taken only when there is
        // something to append. Example: 3 held frames and a primary count of 5 wrap indices 3 and
        // 4.
        lock.readLock().lock();
        try {
            final int currentCount = frames.size();
            firstIndex = currentCount;
            final int newCount = primarySignals.getScale().getCount();
            final int difference = newCount - currentCount;

            // When the primary count is not above frames.size(), nothing is added or removed.
            if (difference > 0) {
                newFrames = new ArrayList<>();
                for (int i = 0; i < difference; i++) {
                    final SampleReader cycle = primarySignals.getScale().get(currentCount + i);
                    final SampleReader wrappedCycle = new WrappedSignal(cycle, secondarySignals);
                    newFrames.add(wrappedCycle);
                }
            }
        } finally {
            lock.readLock().unlock();
        }

        if(newFrames != null) {
            lock.writeLock().lock();
            try {
                for (int i = frames.size() - firstIndex; i < newFrames.size(); i++) {
                    frames.add(newFrames.get(i));
                }
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

    @Override
    public long getMinimum() {
        // Every reader syncs first so results include frames the primary gained since the last
        // call.
        syncSignals();
        return super.getMinimum();
    }

    @Override
    public long getMaximum() {
        syncSignals();
        return super.getMaximum();
    }

    @Override
    public boolean hasData() {
        syncSignals();
        return super.hasData();
    }

    @Override
    public SampleReader[] getRange(final long offset, final long limit) {
        syncSignals();
        return super.getRange(offset, limit);
    }

    @Override
    public SampleReader get(int index) {
        syncSignals();
        return super.get(index);
    }

    @Override
    public void add(SampleReader signal) {
        // Frames come only from the primary signals, so direct adds always throw.
        throw new RuntimeException("Sessions should newer be added to referential signals");
    }

    @Override
    public int getCount() {
        syncSignals();
        return super.getCount();
    }
}
