/*
 * Converts planar Y, Cb and Cr int planes into one interleaved plane with three ints per pixel,
 * using `YuvConverter.yuvToRgb`. The same index reads all three input planes, so each chroma plane
 * needs one sample per output pixel, and each needs at least `output.width` × `output.height`
 * entries.
 */
package app.session;

public final class YuvPixelConverter implements PairCallback
{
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
				YuvConverter.yuvToRgb(y[i], cb[i], cr[i], out, outi);
				++i;
				outi += 3;
			}
		}
	}
}
