/*
 * Converts planar Y, Cb and Cr planes into interleaved 8-bit samples using integer BT.601
 * limited-range arithmetic. All three input planes share one index per pixel.
 */
package app.session;

public final class YuvToRgbConverter implements PairCallback
{
	/**
	 * Right shift applied to every input sample before conversion; for example, 2 turns 10-bit
	 * samples into 8-bit ones.
	 */
	public final int shift;
	
	public YuvToRgbConverter(final int shift)
	{
		this.shift = shift;
	}
	
	// Writes the pixels of the output plane in B, G, R order
	@Override
	public final void handlePair(final Planes input, final Planes output)
	{
		final int[][] in_offset = input.planes;
		final int[] y = in_offset[0];
		final int[] cb = in_offset[1];
		final int[] cr = in_offset[2];
		final int[] out = output.planes[0];
		int i = 0, outi = 0;
		for(int height = 0; height < output.height; ++height)
		{
			for(int width = 0; width < output.width; ++width)
			{
				final int iy = (y[i] >> shift);
				final int icb = (cb[i] >> shift) - 128;
				final int icr = (cr[i] >> shift) - 128;
				// Coefficients are scaled by 256, and adding 128 before `>> 8` rounds the result.
				// Y 235 with neutral chroma gives (219*298+128)>>8 = 255, and Y 16 gives 0.
				final int y1192 = (iy - 16) * 298;
				int r = (y1192 + (icr * 409) + 128) >> 8;
				int g = (y1192 - (icb * 100) - (icr * 208) + 128) >> 8;
				int b = (y1192 + (icb * 516) + 128) >> 8;
				// Out-of-range results from saturated chroma are clamped to 0–255.
				if(b < 0) { b = 0; } else if(b > 255) { b = 255; }
				out[outi] = b;
				++outi;
				if(g < 0) { g = 0; } else if(g > 255) { g = 255; }
				out[outi] = g;
				++outi;
				if(r < 0) { r = 0; } else if(r > 255) { r = 255; }
				out[outi] = r;
				++outi;
				++i;
			}
		}
	}
}
