package app.session;

import java.nio.ByteBuffer;

/**
 * Packs bits most significant first into a 32-bit cache and writes each full cache as a big-endian
 * int.
 */
public final class BitWriter
{
	public int cache;
	public int bitCount;
	public final int initialPos;
	public final ByteBuffer buffer;
	
	public BitWriter(final ByteBuffer in)
	{
		this.buffer = in;
		this.initialPos = in.position();
	}
	/**
	 * Resumes from a saved cache, bit count and start position.
	 */
	public BitWriter(final ByteBuffer out, final int bitCount, final int cache, final int initialPos)
	{
		this.buffer = out;
		this.bitCount = bitCount;
		this.cache = cache;
		this.initialPos = initialPos;
	}
	
	/**
	 * Writes only the bytes that hold bits, e.g. bitCount 13 gives 2 bytes with the last 3 bits
	 * zero.
	 */
	public void flush()
	{
		// Lets write the bits to the buffer
		int newSize = (bitCount + 7) >> 3;
		if(newSize > 0)
		{
			for(int i = 0; i < newSize; i++)
			{
				buffer.put((byte) (cache >>> 24));
				cache <<= 8;
			}
		}
	}
	
	public final void writeInt(int v)
	{
		buffer.put((byte) (v >>> 24));
		buffer.put((byte) (v >> 16));
		buffer.put((byte) (v >> 8));
		buffer.put((byte) v);
	}
	
	public void writeBits(int v, int bitCount)
	{
		// Max 32 bits can be writen
		if(bitCount > 32) { throw new IllegalArgumentException("Max 32 bit to write"); }
		// Lets do nothing
		if(bitCount == 0) { return; }
		// Only get the needef bits
		v &= (-1 >>> (32 - bitCount));
		final int availableCache = 32 - this.bitCount;
		// if enough cache space to write all the number --> write it
		if(availableCache >= bitCount)
		{
			this.cache |= (v << (availableCache - bitCount));
			this.bitCount += bitCount;
			// If we have a full cache
			if(this.bitCount == 32)
			{
				writeInt(this.cache);
				this.bitCount = 0;
				this.cache = 0;
			}
		}
		else
		{
			// not enough cache space
			// get the remaining value
			int remainingBits = bitCount - availableCache;
			// we have the first part at the end of thee cache, we have all the cache --> clean it
			this.cache |= (v >>> remainingBits);
			writeInt(this.cache);
			// We write the first part, we want the last part of the value
			this.cache = (v << (32 - remainingBits));
			this.bitCount = remainingBits;
		}
	}
	
	/**
	 * value must be 0 or 1; it is not masked, so other values spill into earlier bits.
	 */
	public void writeBit(int value)
	{
		this.cache |= (value << (31 - this.bitCount));
		if((++this.bitCount) == 32)
		{
			writeInt(this.cache);
			this.bitCount = 0;
			this.cache = 0;
		}
	}
}
