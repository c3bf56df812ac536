package com.briridor.virtuososdk.utility;

import android.text.TextUtils;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Represents the content range.
 *
 */
public class RangeHeader {

	private long resourceSize = 0;
	private String rangeSpec;
	private List<String> specifiers = new ArrayList<String>();
	
	private boolean satisfiable = true;
	/**
	 * A byte range with inclusive start and end, both 0 by default.
	 *
	 */
	public class Range
	{
		/**
		 * Both ends are inclusive. For example, 0-499 gives a contentLength of 500.
		 */
		public long start=0, end=0;
		public long contentLength()
		{
			return end - start + 1;
		}
		
		@Override
		public String toString()
		{
			return "Range : [start:" + start + ", end:" + end + "]";
		}
	}
	private Range range = new Range();
	
	public RangeHeader(String rangeString, Long objectSize)
	{
		rangeSpec = rangeString;
		resourceSize = objectSize;
		if (TextUtils.isEmpty(rangeSpec))
			CnCLogger.Log.d(RangeHeader.class.getName(), "no range spec provided.");
		else
			CnCLogger.Log.d(RangeHeader.class.getName(), "range spec: " + rangeSpec);
	}
	
	public boolean isSatisfiable()
	{
		return satisfiable;
	}
	
	/**
	 * A RangeHeader is partial if the header range is less than resource size so main usage regarding separation between a 206 and a 200
	 * @return true is partial; false otherwise
	 */
	public boolean isPartial()
	{
		CnCLogger.Log.d(RangeHeader.class.getName(),"process get | is partial: (" + (range.end-range.start+1) + ") < " + resourceSize);
		return (this.contentLength() < resourceSize);
	}
	
	public int responseStatusCode()
	{
		// This relies on parse() having run. Before that the range is 0..0 with a length of 1.
		return !satisfiable ? 416 : isPartial() ? 206 : 200;
	}
	
	public HashMap<String,String> rangeRelatedHeaders()
	{
		HashMap<String,String> responseHeaders = new HashMap<String, String>();
		if (satisfiable)
		{
			// Content-Range is set only for partial responses, for example "bytes 0-499/1000".
			if (isPartial())
				responseHeaders.put("Content-Range", "bytes " + range.start + "-" + range.end + "/" + resourceSize);
			CnCLogger.Log.d(RangeHeader.class.getName(),"%%%%%%%%%%%%%%%%%%%%%%%%ResponseSize: " + this.contentLength());
		}
		return responseHeaders;
	}
	
	public long contentLength()
	{
		return range.contentLength();
	}
	
	public Range parse()
	{
		if (rangeSpec != null)
		{
			// Specifiers accumulate across calls to parse(), and resetAndParse clears them first.
			// Non-numeric values later throw NumberFormatException out of parse().
			StringTokenizer tokens = new StringTokenizer(rangeSpec.trim().replace("bytes=", ""), ",");
			
			while (tokens.hasMoreTokens())
			{
				String nextToken = tokens.nextToken();
				CnCLogger.Log.d(RangeHeader.class.getName(),"adding specifier: " + nextToken);
				specifiers.add(nextToken);
			}
		}
		// The default is the whole resource. A size of 0 gives an end of -1.
		range.start = 0;
		range.end = resourceSize - 1;
		
		if (specifiers.size() > 0)
		{
			boolean rangeCalculated = false;
			// Each specifier overwrites the range, so only the last one decides the result and
			// satisfiability.
			for (String specifier : specifiers)
			{
				specifier = specifier.trim();
				if (specifier.startsWith("-"))
				{
					// A suffix such as "-500" on size 1000 gives a start of 500. A suffix larger
					// than the size clamps the start to 0. The end is the last byte.
					range.end = resourceSize - 1;
					range.start = resourceSize + Long.valueOf(specifier);
					if (range.start < 0)
						range.start = 0;
					rangeCalculated = true;
				}
				else
				{
					// An open form like "500-" yields a single token, so the end stays at the last
					// byte.
					String[] tokens = specifier.split("-");
					CnCLogger.Log.d(RangeHeader.class.getName(),"calculating range from tokens: " + specifier);
					if (tokens.length > 0)
					{
						String log = "Number of tokens: " + tokens.length + " [ " + tokens[0];
						if (tokens.length > 1)
							log += " , " + tokens[1];
						log += " ]";
						CnCLogger.Log.d(RangeHeader.class.getName(),log);
						
						range.end = resourceSize - 1;
						range.start = Long.valueOf(tokens[0].trim());
						if (tokens.length > 1)
						{
							long endVal = Long.valueOf(tokens[1].trim());
							// An end at or beyond the size is ignored rather than clamped. For
							// example, "0-5000" on 1000 yields 0-999.
							if (endVal < resourceSize)
							{
								range.end = endVal;
							}
						}
						
						// The range is satisfiable only if start <= end < size, so "900-100"
						// fails.
						rangeCalculated = (range.end < resourceSize && range.end >= range.start);
					}
				}
			}
			
			CnCLogger.Log.d(RangeHeader.class.getName(),"range parse result: " + range);
			
			if (!rangeCalculated)
			{
				satisfiable = false;
				CnCLogger.Log.e(RangeHeader.class.getName(), "Not satisfiable: " + range);
			}
		}
		return range;
	}

	/**
	 * Resets all state so one instance can be reused for another request.
	 */
	public Range resetAndParse(String range, long size) {
		this.rangeSpec = range;
		this.resourceSize = size;
		this.range = new Range();
		this.satisfiable = true;
		this.specifiers.clear();
		return parse();
	}	
}
