package com.briridor.virtuososdk.utility;

import android.text.TextUtils;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides a utility for retrieving ping information
 *
 */
public class Pinger {
	private String target;
	/**
	 * The timeout and count are passed to the ping command as the -t and -c arguments.
	 */
	private int timeout = 5;
	private int count = 4;
	/**
	 * The match is case-insensitive and looks for a substring anywhere in the line, so any line
	 * containing "from" is kept.
	 */
	final Pattern fromPattern = Pattern.compile("from", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Run a ping to a default server.
	 * Defaults to "www.google.com"
	 * @return ping result String
	 */
	String ping(){
		return ping("www.google.com");
	}

	/**
	 * Executes a ping on the device for the parameter String toping.
	 * Includes only lines with "from".
	 * @param toping The location to ping.
	 * @return ping result String
	 */
	String ping(String toping){

		// The target is recorded before the empty check because providerfromPing compares against
		// it. Empty input runs no process and returns "".
		target = toping;
		if (TextUtils.isEmpty(toping))
			target = "";
		else
		{
			InputStream pingInputStream = null;
			Process process = null;

			try {
				process = new ProcessBuilder()
				.command("/system/bin/ping", "-t", "" + timeout, "-c", ""+ count, toping)
				.redirectErrorStream(true).start();

				pingInputStream = process.getInputStream();

				/* grab the response */
				if (pingInputStream == null)
					return "";
				else
				{
					StringBuilder logOutput = new StringBuilder();
					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(pingInputStream, "UTF-8"));
					String line;
					Matcher matcher;
					while ((line = bufferedReader.readLine()) != null) {
						matcher = fromPattern.matcher(line);
						if (matcher.find()) {
							logOutput.append(line);
							// Lines are joined with \r\n, which providerfromPing splits on.
							logOutput.append("\r\n");
						}
					}
					return logOutput.toString();
				}
			} catch (IOException e) {
				CnCLogger.Log.d("This exception was handled gracefully.  It is logged for tracking purposes.", e);
				return "";
			} finally {
				//ensure closure of input stream regardless of where exception occurs.
				if (pingInputStream != null)
				{
					try {
						pingInputStream.close();
					} catch (IOException e2) {
						CnCLogger.Log.d("This exception was handled gracefully and is logged for tracking purposes.", e2);
					}
				}

				if (process != null)
				{
					try
					{
						// The process is destroyed even after a normal read so it does not outlive
						// the call.
						process.destroy();
					}
					catch (Exception e)
					{
						CnCLogger.Log.w(Pinger.class.getName(), "exception on destroy", e);
					}
				}

			}
		}
		return "";
	}

	/**
	 * Determines the mobile service provider from the hosts that answer the ping.
	 * @return service provider
	 */
	public String providerfromPing() {
			// This overwrites target with the default host.
			String resultText = ping();
			String[] pingResults = resultText.split("\r\n");
			String serviceProvider = "";
			for (int i = 0; i < pingResults.length; ++i)
			{
				String line = pingResults[i];
				CnCLogger.Log.d(Pinger.class.getName(), "examining ping result " + line);
				String [] lineChunks = line.split(" ");
				for (int j = 0; j < lineChunks.length; ++j)
				{
					// The token after "from" is taken as the host, and only the first occurrence
					// in a line counts.
					if ("from".equalsIgnoreCase(lineChunks[j]) && j+1 < lineChunks.length)
					{
						serviceProvider = lineChunks[j+1];
						break;
					}
				}

				// Hosts equal to the target are skipped. A line with no token after "from" leaves
				// "", which differs from the target and is returned.
				if (!target.equalsIgnoreCase(serviceProvider))
					return serviceProvider;

				serviceProvider = "";
			}
			return serviceProvider;
	}
}
