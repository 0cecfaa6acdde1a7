/*
 * Keeps SampleReader frames in insertion order behind a read-write lock and answers time-range
 * queries over them. Frames only count as data once one of them is finished; hasDataCached latches
 * that fact so later checks skip the scan. getRange uses indexFor, a binary search that relies on
 * each frame's getIndexAt returning a negative, zero or positive value relative to an instant. The
 * lock is reentrant, so read-locked methods can call each other.
 */
package unnamed;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SampleList implements ItemList {

	public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public ArrayList<SampleReader> frames = null;
	public boolean hasDataCached = false;

	public SampleList() {
		this.frames = new ArrayList<SampleReader>();
	}

	@Override
	public long getMinimum() {
		long result = 0;
		lock.readLock().lock();
		try {
			result = frames.get(0).getSampleCount();
		} finally {
			lock.readLock().unlock();
		}
		return result;
		
	}

	/**
	 * Scans from the end for the last finished frame and returns its duration. For example, with
	 * frames [finished, finished, open], index 2 is skipped and frame 1's duration is returned.
	 * With no finished frame, it returns 0.
	 */
	@Override
	public long getMaximum() {
		long result = 0;
		lock.readLock().lock();
		try {
			int last = -1;
			int size = frames.size();
			for (int i = 0; i < size; i++) {
				int ix = size - i - 1;
				if (frames.get(ix).isFinished()) {
					last = ix;
					break;
				}
			}
			result = last > -1 ? frames.get(last).getDuration() : 0;
		} finally {
			lock.readLock().unlock();
		}
		return result;
	}

	@Override
	public boolean hasData() {
		lock.readLock().lock();
		try {
			return hasFinishedFrame();
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Callers hold the read lock. Once set, the latch stays true, because the shown code only ever
	 * adds frames.
	 */
	private boolean hasFinishedFrame() {
		if(hasDataCached)
			return true;
		for (int i = 0; i < frames.size(); i++) {
			if (frames.get(i).isFinished()) {
				hasDataCached = true;
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps start and stop to frame indices, clamps both to the last frame, and returns the
	 * contiguous frames between them, inclusive.
	 */
	@Override
	public SampleReader[] getRange(long start, long stop) {
		if (stop < start)
			throw new IllegalArgumentException("start should be less than or equal to stop");
		if (!hasData())
			return new SampleReader[0];
		SampleReader[] samples = new SampleReader[0];
		lock.readLock().lock();
		try {
			int s = indexFor(start), e = indexFor(stop);
			if (s < 0 || e < 0)
				return new SampleReader[0];
			if (s >= frames.size())
				s = frames.size() - 1;
			if (e >= frames.size())
				e = frames.size()-1;
			// Steps back one frame when the found frame's first sample lies after start. For
			// example, start 100 with that frame's offset at 120 also includes the previous frame,
			// which covers 100.
			if (frames.get(s).getSampleOffset(0) > start && s > 0)
				s--;
			samples = new SampleReader[e - s + 1];
			for (int i = 0; i < samples.length; i++) {
				samples[i] = frames.get(s + i);
			}
		} finally {
			lock.readLock().unlock();
		}
		return samples;
	}
	
	@Override
	public SampleReader get(int index) {
		SampleReader result = null;
		lock.readLock().lock();
		try {
			result = frames.get(index);
		} finally {
			lock.readLock().unlock();
		}
		return result;
	}

	@Override
	public void add(SampleReader item) {
		lock.writeLock().lock();
		try {
			frames.add(item);
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Binary search for the frame covering the given instant.
	 */
	public final int indexFor(long instant) {
		lock.readLock().lock();
		try {
			if (!hasFinishedFrame())
				return -1;
			int start = 0;
			int end = frames.size() - 1;
			int found = -1;
			// A negative comparison means the instant lies before frame mid, so the search keeps
			// the left part with mid in it. For example, frames 0..3 with the instant in frame 2:
			// mid 1 gives a positive result, so start becomes 2; mid 2 gives 0, so found is 2.
			while (found == -1 && start < end) {
				int mid = (start + end) / 2;
				SampleReader reader = frames.get(mid);
				int comp = reader.getIndexAt(instant);
				if (comp < 0)
					end = mid;
				else if (comp > 0)
					start = mid + 1;
				else
					found = mid;
			}
			if (found == -1 && frames.size() < start && frames.get(start).getIndexAt(instant) > 0)
				start++;
			// If no frame matches exactly, the lower bound start is returned as the nearest index.
			return found == -1 ? start : found;
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public int getCount() {
		lock.readLock().lock();
		try {
			return frames.size();
		} finally {
			lock.readLock().unlock();
		}
	}

}
