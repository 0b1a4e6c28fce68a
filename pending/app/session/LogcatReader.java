/*
 * Runs `logcat -d -v epoch` once, turns each output line whose timestamp falls inside a time
 * window into a JSON entry, and appends the entries to the shared `entries` array. `readLogcat`
 * stores the started process on the `LogcatProcess` it was given, reads all output and feeds each
 * split line to `parseLine`. Afterwards it closes the reader, destroys the process, clears the
 * field and calls `LogcatProcess.finish()`. `entries` is never cleared, so a second call appends
 * to the first call's results.
 */
package app.session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LogcatReader
{
	public final LogcatProcess logSource;
	
	public JSONArray entries;
	
	public LogcatReader(final LogcatProcess s)
	{
		this.logSource = s;
		this.entries = new JSONArray();
	}
	
	public static JSONObject parseLine(final long baseTimeMs, final long endTimeMs, final long totalVideoFrames, final String[] parts)
	{
		if(parts == null || parts.length < 5) { return null; }
		try
		{
			// parts[0] is epoch seconds with a fraction, rounded to milliseconds: "12.3456" gives
			// 12346. A parse failure is swallowed and yields null.
			final long epochMs = Math.round(Double.parseDouble(parts[0]) * 1000);
			if(epochMs >= baseTimeMs && epochMs <= endTimeMs)
			{
				final long timeStamp = epochMs - baseTimeMs;
				final long diff = endTimeMs - baseTimeMs;
				// When the window is longer than `totalVideoFrames`, the offset is scaled into
				// that range and then divided by 1000. For example, window 20000, frames 10000 and
				// offset 5000 give 2500, then 2.5. Otherwise the offset is simply converted to
				// seconds, so 5000 gives 5.0.
				final float videoTimeStamp = (float) ((((totalVideoFrames > 0) && (diff > totalVideoFrames)) ? ((double) timeStamp * totalVideoFrames / diff) : timeStamp) / 1000);
				final JSONObject entry = new JSONObject();
				entry.put("timeLine", videoTimeStamp);
				entry.put("level", parts[3].toLowerCase(Locale.ENGLISH));
				// The tag is the text before the first colon, and the message keeps everything
				// after it, including any leading space.
				final int colonIndex = parts[4].indexOf(":");
				if(colonIndex >= 0)
				{
					entry.put("tag", parts[4].substring(0, colonIndex));
					entry.put("message", parts[4].substring(colonIndex + 1));
				}
				else
				{
					entry.put("tag", "");
					entry.put("message", parts[4]);
				}
				return entry;
			}
		}
		catch(final Exception ex) { /* Do nothing */ }
		return null;
	}
	
	public final JSONArray readLogcat(final long baseTimeMs, final long endTimeMs, final long totalVideoFrames) throws IOException
	{
		BufferedReader reader = null;
		Process logcatProcess;
		final String[] command = { "logcat", "-d", "-v", "epoch" };
		this.logSource.process = new ProcessBuilder(command).start();
		logcatProcess = this.logSource.process;
		reader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));
		try
		{
			String line;
			while((line = reader.readLine()) != null)
			{
				// The limit of 5 leaves the whole remainder of the line, with its spaces, in
				// parts[4].
				final String[] parts = line.trim().split("\\s+", 5);
				final JSONObject entry = parseLine(baseTimeMs, endTimeMs, totalVideoFrames, parts);
				if(entry != null) { this.entries.put(entry); }
			}
		}
		finally
		{
			// The nested finally makes sure the process is destroyed and `finish()` runs even if
			// `close()` throws.
			try { reader.close(); }
			finally
			{
				this.logSource.getClass();
				logcatProcess = this.logSource.process;
				if(logcatProcess != null)
				{
					logcatProcess.destroy();
					this.logSource.process = null;
				}
				this.logSource.getClass();
				LogcatProcess.finish();
			}
		}
		return this.entries;
	}
}
