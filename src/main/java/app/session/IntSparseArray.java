/*
 * Maps int keys to int values in a plain array, where `Integer.MIN_VALUE` marks an empty slot. For
 * that reason `MIN_VALUE` itself cannot be stored.
 */
package app.session;

import java.util.Arrays;

public final class IntSparseArray
{
	public int[] values;
	
	public IntSparseArray()
	{
		this.values = new int[128];
		Arrays.fill(this.values, Integer.MIN_VALUE);
	}
	
	public final void put(final int i, final int value)
	{
		if(value == Integer.MIN_VALUE) { throw new IllegalArgumentException("This implementation can not store -2147483648"); }
		if(this.values.length <= i)
		{
			// Grows to the key plus 128 slots: `put(200, v)` on the initial 128 slots allocates
			// 328 and fills the new slots with the empty marker. A negative key skips this branch,
			// and the array access then throws.
			final int[] newV = new int[i + 128];
			System.arraycopy(this.values, 0, newV, 0, this.values.length);
			Arrays.fill(newV, this.values.length, i + 128, Integer.MIN_VALUE);
			this.values = newV;
		}
		this.values[i] = value;
	}
}
