/*
 * Accumulates key/value pairs as ObjectPair entries in insertion order, appending under a lock on
 * the list.
 */
package media.format;

import app.ads.ObjectPair;

import java.util.ArrayList;
import java.util.List;

public class TagList
{
	private final List entries = new ArrayList();

	public void addEntry(String key, String value)
	{
		synchronized (entries)
		{
			entries.add(new ObjectPair(key, value));
		}
	}
}
