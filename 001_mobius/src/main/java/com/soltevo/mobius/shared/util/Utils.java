package com.soltevo.mobius.shared.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Utils
{
	/**
	 * With no dot, lastIndexOf gives -1, so the whole name is returned. For example, "a.b.C" gives
	 * "C".
	 */
	public static final String getSimpleName(String name)
	{
		try
		{
			return name.substring(name.lastIndexOf('.') + 1);
		}
		catch(IndexOutOfBoundsException e)
		{
			return "";
		}
	}

	public static final <T> String getSimpleName(Class<T> clazz)
	{
		return getSimpleName(clazz.getName());
	}

	/**
	 * Null counts as equal only to null. Otherwise the first argument's equals decides.
	 */
	public static boolean eq(Object one, Object two)
	{
		// If both are null return true
		if( one == null && two == null )
		{
			return true;
		}

		// If first not null do equals
		if( one != null && one.equals(two) )
		{
			return true;
		}
		return false;
	}

	/**
	 * Both null and "" count as empty. Whitespace does not.
	 */
	public static boolean isEmpty(String checkString)
	{
		return checkString == null || checkString.length() == 0;
	}

	@SafeVarargs
	public static <T> List<T> toList(T... objects)
	{
		ArrayList<T> retVal = new ArrayList<T>();
		// A null varargs array gives an empty list instead of failing.
		if( objects != null )
		{
			for( T o : objects )
			{
				retVal.add(o);
			}
		}

		return retVal;
	}

	@SafeVarargs
	public static <T> Set<T> toSet(T... items)
	{
		Set<T> itemSet = new HashSet<T>();
		for( T item : items )
		{
			itemSet.add(item);
		}
		return itemSet;
	}

	/**
	 * Items are separated by ';'. Duplicates collapse, and trailing empty entries are dropped by
	 * split. For example, "a;b;a;" gives {a, b}. Null or "" gives the immutable empty set.
	 */
	public static Set<String> parseToSet(String items)
	{
		if( isEmpty(items) )
		{
			return Collections.emptySet();
		}

		final String[] itemArray = items.split(";");
		return toSet(itemArray);
	}

	/**
	 * Constructs a list of names following the clone rules. Clone numbers are zero padded to the width of the
	 * longest name. Names are postfixed with the clone number.
	 */
	public static List<String> buildCloneNames(String name, int num, int start, int increment)
	{
		final List<String> cloneNames = new ArrayList<String>();
		// A single clone gets no number, and any "$ID" placeholder is removed.
		if( num == 1 )
		{
			cloneNames.add(name.replace("$ID", ""));
		}
		else
		{
			final boolean injectNumber = name.contains("$ID");
			final String longestName = getLongestCloneName(name, start, num, increment, injectNumber);

			int cloneNumber = start;
			// num of zero or less gives an empty list.
			for( int i = 0; i < num; i++ )
			{
				String cloneNumberStr = Integer.toString(cloneNumber);
				// The placeholder is replaced, so its three characters do not count toward the
				// width. For example, "vm" with 12 clones from 1 step 1 pads to "vm01" through
				// "vm12".
				while(cloneNumberStr.length() + name.length() - ( injectNumber ? "$ID".length() : 0 ) < longestName
						.length())
				{
					cloneNumberStr = "0" + cloneNumberStr;
				}
				if( injectNumber )
				{
					cloneNames.add(name.replace("$ID", cloneNumberStr));
				}
				else
				{
					cloneNames.add(name + cloneNumberStr);
				}

				cloneNumber += increment;
			}
		}

		return cloneNames;
	}

	/**
	 * Builds the name for what should be the longest name. This is used to determine how many 0 to pad.
	 */
	private static String getLongestCloneName(String name, int start, int num, int increment, boolean injectNumber)
	{
		// This is the last number in the sequence, start + (num - 1) * increment. For example,
		// start 5, num 3, increment 10 gives 25.
		int lastNumber = increment * num + start - increment;
		if( injectNumber )
		{
			return name.replace("$ID", Integer.toString(lastNumber));
		}
		else
		{
			return name + lastNumber;
		}
	}

	/**
	 * Combine all the hashCodes of the given objects.
	 * 
	 * @return combined hashCode
	 */
	public static int hash(Object... objects)
	{
		int hash = 32;
		for( Object obj : objects )
		{
			if( obj != null )
			{
				hash += obj.hashCode();
			}
		}
		return hash;
	}

	/**
	 * Returns the host from the url. So in the case of https, http it should return just the host with no prefix or
	 * suffix.
	 */
	public static String parseHost(String url)
	{
		if( url == null )
		{
			return null;
		}

		int startHost = url.indexOf("://") + 3;
		// indexOf returns -1 when there is no "://", which gives 2 here.
		if( startHost <= 2 )
		{
			return null;
		}

		String host = url.substring(startHost);
		int endHost = host.indexOf("/");
		// If path exists
		if( endHost != -1 )
		{
			host = host.substring(0, endHost);
		}
		endHost = host.indexOf(":");
		// If port exists
		if( endHost != -1 )
		{
			host = host.substring(0, endHost);
		}
		return host;
	}
}
