/*
 * Appends "null", or the simple class name, an opening brace and the identity hash in hex; for
 * anonymous classes, whose simple name is empty, it appends the part of the full name after the
 * last dot.
 */
package unnamed;

public class ObjectIdentityFormatter
{
	public static void appendDescription(Object o, StringBuilder sb)
	{
		if (o == null)
		{
			sb.append("null");
		}
		else
		{
			String name = o.getClass().getSimpleName();
			if (name.length() <= 0)
			{
				name = o.getClass().getName();
				int idx = name.lastIndexOf('.');
				if (idx > 0)
				{
					name = name.substring(idx + 1);
				}
			}
			
			sb.append(name);
			
			sb.append('{');
			
			sb.append(Integer.toHexString(System.identityHashCode(o)));
		}
	}
}
