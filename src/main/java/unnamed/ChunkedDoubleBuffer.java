package unnamed;

import android.util.SparseIntArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Append-only sequence of double chunks addressed by absolute sample position. chunkStarts[i] is
 * the absolute start of chunk i, and purging drops leading chunks without renumbering positions.
 */
public class ChunkedDoubleBuffer {
	public int pos = 0;
	public int length = 0;

	public int purgedOffset = 0;

	public class PurgedDataException extends IOException {
		private static final long serialVersionUID = 2267586521797868486L;

		public PurgedDataException(String message) {
			super(message);
		}
	}

	public int currentChunkIndex = -1;
	public double[] currentChunk = null;
	public int currentChunkStart = -1; // First index in the chunk from the whole segment
	public final ArrayList<double[]> chunks = new ArrayList<>();
	public final SparseIntArray chunkStartToIndex = new SparseIntArray();
	public final ArrayList<Integer> chunkStarts = new ArrayList<>();
    /*
     *  0     10 before purge 20 after purge
     *  +....._.......=......+.........+
     *  Read pos |      purged offset   Chunk start
     */

	public void append(double[] data) {
		// Empty arrays are skipped so no two chunks share a start key in chunkStartToIndex.
		if (data.length == 0) return;
		final int chunkIndex = this.chunks.size();
		final int start;
		if (chunkIndex > 0) {
			final int lastChunk = this.chunks.size() - 1;
			// For example, a last chunk starting at 20 with 10 samples gives a new start of 30.
			start = this.chunkStarts.get(lastChunk) + this.chunks.get(lastChunk).length;
		} else {
			start = 0;
		}
		this.chunks.add(data);
		this.chunkStartToIndex.put(start, chunkIndex);
		this.chunkStarts.add(start);
		// length counts every appended sample, purged ones included, so it stays comparable to the
		// absolute pos.
		length += data.length;
	}

	public int available() {
		return length - pos;
	}

	public final void selectChunk(int chunkIndex) {
		this.currentChunkStart = this.chunkStarts.get(chunkIndex);
		this.currentChunk = this.chunks.get(chunkIndex);
		this.currentChunkIndex = chunkIndex;
	}

	public int getStartPosition() {
		return purgedOffset;
	}

	public int getPosition() {
		return pos;
	}

	/**
	 * Purges all chunks which only contain samples that are before the given position.
	 * If index < purged offset, do nothing.
	 */
	public void purgeBefore(int position) {
		if (position < purgedOffset) {
			// Requested purge is irrelevant
			return;
		}
		final int listSize = this.chunks.size();
		if (this.chunkStartToIndex.size() != listSize || this.chunkStarts.size() != listSize) {
			throw new RuntimeException(String.format(Locale.US, "Inconsistent index lengths, pos2Index: %d, index2Pos: %d", this.chunkStartToIndex.size(), this.chunkStarts.size()));
		}
		// This is the chunk that we will keep in the list. All previous chunks will be removed.
		int cutAtChunk = -1;
		int previousStart = purgedOffset;
		// After step i, previousStart is the end of chunk i. The loop stops at the chunk
		// containing position, or at the last chunk. Chunks of 10 from 0 with position 15 give
		// cutAtChunk 1.
		for (int i = 0; i < listSize && previousStart <= position; i++) {
			previousStart += this.chunks.get(i).length;
			cutAtChunk = i;
		}
		// Only when there are no chunks.
		if (cutAtChunk < 0) {
			// Requested purge is irrelevant
			return;
		}
		// Remove the old chunks
		this.chunks.subList(0, cutAtChunk).clear();
		// Read before chunkStarts is cleared below; the kept chunk's old start becomes the new
		// purged offset.
		purgedOffset = chunkStarts.get(cutAtChunk);
		this.chunkStarts.clear();
		this.chunkStartToIndex.clear();
		final int len = this.chunks.size();
		int pos = this.purgedOffset;
		for (int i = 0; i < len; i++) {
			final double[] it = this.chunks.get(i);
			this.chunkStarts.add(pos);
			this.chunkStartToIndex.put(pos, i);
			pos += it.length;
		}
		// The kept chunk always ends up at index 0, so this never runs on an empty list.
		selectChunk(0);
	}

	public double readSample() throws IOException {
		ensureChunkLoaded();
		if (available() != 0) {
			// Absolute pos minus the chunk start gives the array index: pos 25 in a chunk starting
			// at 20 reads element 5.
			return this.currentChunk[this.pos++ - this.currentChunkStart];
		} else {
			throw new IOException("No bytes available");
		}
	}

	public int readSamples(double[] dest, int offset, int sampleCount) throws IOException {
		// Asking for more than is available reads only what is there and returns that count.
		final int count = Math.min(sampleCount, available());
		int done = 0;
		while (done < count) {
			ensureChunkLoaded();
			final int pos = this.pos - this.currentChunkStart;
			final int toRead = Math.min(count - done, this.currentChunk.length - pos);
			System.arraycopy(this.currentChunk, pos, dest, done + offset, toRead);
			this.pos += toRead;
			done += toRead;
		}
		return done;
	}

	public void setPosition(int position) {
		// Not checked here; a purged or out-of-range position fails on the next read in
		// ensureChunkLoaded.
		this.pos = position;
	}

	public int getLength() {
		return this.length;
	}

	public final void ensureChunkLoaded() throws IOException {
		if (pos < purgedOffset) {
			throw new PurgedDataException("Trying to read a purged byte");
		}
		if (this.currentChunk != null && this.pos - this.currentChunkStart < this.currentChunk.length && this.pos >= this.currentChunkStart) {
			// Do we have it already?
			return;
		}

		final int len = this.chunks.size();
		// Often we ask for the next chunk, so we first check that.
		if (this.currentChunk != null && len > this.currentChunkIndex + 1) {
			final double[] nextChunk = this.chunks.get(this.currentChunkIndex + 1);
			if (this.currentChunkStart + this.currentChunk.length <= this.pos && this.currentChunkStart + this.currentChunk.length + nextChunk.length > this.pos) {
				// We have it already, we just need to switch to the next chunk.
				selectChunk(this.currentChunkIndex + 1);
				return;
			}
		}

		// If we seek more broadly, binary search is the way to go.
		int start = 0, end = this.chunks.size() - 1;
		while (end >= start) {
			final int guess = (end + start) / 2;
			final double[] guessChunk = this.chunks.get(guess);
			final int guessStart = this.chunkStarts.get(guess);
			if (guessStart <= this.pos && guessStart + guessChunk.length > this.pos) {
				selectChunk(guess);
				return;
			}
			if (this.pos < guessStart) {
				end = guess - 1;
			} else {
				start = guess + 1;
			}
		}
		// Also reached when pos is at or past the end or there are no chunks, so readSample at end
		// of data throws here first.
		throw new IOException("Requested chunk does not exist (requested too low index)");
	}
}
