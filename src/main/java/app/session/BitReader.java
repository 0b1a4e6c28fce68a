/*
 * Reads bits most-significant first from a `ByteBuffer` through a 32-bit cache. Unconsumed bits
 * sit at the top of `cache`, and `bitCount` counts the bits consumed since the last refill.
 * `refill` loads the next four bytes big-endian and subtracts 32 from `bitCount`, which is why the
 * constructor resets it to 0 afterwards.
 */
package app.session;

import java.nio.ByteBuffer;

public final class BitReader
{
	public int cache;
	public int bitCount;
	public final ByteBuffer buffer;
	
	public BitReader(final ByteBuffer buffer)
	{
		this.buffer = buffer;
		this.buffer.position();
		this.cache = this.refill();
		this.bitCount = 0;
	}
	
	public final int readBit()
	{
		final int v = this.cache >>> 31;
		this.cache <<= 1;
		// After 32 bits have been consumed, the cache is reloaded, and `refill` takes `bitCount`
		// back to 0.
		if(++this.bitCount == 32) { this.cache = this.refill(); }
		return v;
	}
	
	public final int readBits(final int targetBitCount)
	{
		if(targetBitCount > 32) { throw new IllegalArgumentException("Can not read more then 32 bit"); }
		int result = 0;
		int neededBits = targetBitCount;
		// Refill if needed
		if((neededBits + this.bitCount) > 31)
		{
			result = (this.cache >>> this.bitCount) << (neededBits -= 32 - this.bitCount);
			this.bitCount = 32;
			this.cache = this.refill();
		}
		if(neededBits != 0)
		{
			result |= this.cache >>> (32 - neededBits);
			this.cache <<= neededBits;
			this.bitCount += neededBits;
		}
		return result;
	}
	
	public final int refill()
	{
		int result;
		if(this.buffer.remaining() >= 4)
		{
			this.bitCount -= 32;
			result = (this.buffer.get() & 255) << 24;
			result |= (this.buffer.get() & 255) << 16;
			result |= (this.buffer.get() & 255) << 8;
			result |= this.buffer.get() & 255;
		}
		else
		{
			// Fewer than four bytes remain, so the bytes are left-aligned and padded with zeros.
			// `bitCount` is reduced only by the bits actually loaded: 2 bytes leave 16 bits
			// available before the next refill.
			this.bitCount -= this.buffer.remaining() << 3;
			result = (this.buffer.hasRemaining() ? this.buffer.get() & 255 : 0) << 8;
			result = ((this.buffer.hasRemaining() ? result | (this.buffer.get() & 255) : result) << 8);
			result = ((this.buffer.hasRemaining() ? result | (this.buffer.get() & 255) : result) << 8);
			result = (this.buffer.hasRemaining() ? result | (this.buffer.get() & 255) : result);
		}
		return result;
	}
}
