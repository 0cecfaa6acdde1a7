/*
 * Maps the powers of ten from -15 to 12 to SI prefixes, giving each one a symbol, a localized name
 * and conversions. fromValue picks a prefix from a value's magnitude. scaleDown divides by ten to
 * the exponent and rounds to one decimal place, and scaleUp multiplies back.
 */
package unnamed;

import android.content.Context;

import com.talrorex.mobile.us.R;

/**
 * set of standard metric prefixes
 *
 */
public enum MetricPrefix
{
	Femto(-15),
	Nano(-9),
	Micro(-6),
	Milli(-3),
	None(0),
	Kilo(3),
	Mega(6),
	Giga(9),
	Tera(12);
	
	public int exponent = 0;
	
	private MetricPrefix(final int exponent)
	{
		this.exponent = exponent;
	}
	
	@Override
	public String toString()
	{
		// None has no case, so it yields an empty string.
		String unitPrefixString = "";
		
		switch (this)
		{
			case Femto:
				unitPrefixString = "f"; // f
				break;
			
			case Nano:
				unitPrefixString = "n"; // n
				break;
			
			case Micro:
				unitPrefixString = "\u03BC"; // mu
				break;
			
			case Milli:
				unitPrefixString = "m"; // m
				break;
			
			case Kilo:
				unitPrefixString = "k"; // k
				break;
			
			case Mega:
				unitPrefixString = "M"; // M
				break;
			
			case Giga:
				unitPrefixString = "G"; // G
				break;
			
			case Tera:
				unitPrefixString = "T"; // T
				break;
		}
		
		return unitPrefixString;
	}
	
	public String getDisplayName(Context context)
	{
		// Every constant has a case, so the id is always replaced before getString.
		int id = -1;
		
		switch (this)
		{
			case Femto:
				id = R.string.magnitude_femto; // f
				break;
			
			case Nano:
				id = R.string.magnitude_nano; // n
				break;
			
			case Micro:
				id = R.string.magnitude_micro; // mu
				break;
			
			case Milli:
				id = R.string.magnitude_milli; // m
				break;
			
			case None:
				id = R.string.magnitude_none; // <none>
				break;
			
			case Kilo:
				id = R.string.magnitude_kilo; // k
				break;
			
			case Mega:
				id = R.string.magnitude_mega; // M
				break;
			
			case Giga:
				id = R.string.magnitude_giga; // G
				break;
			
			case Tera:
				id = R.string.magnitude_tera; // T
				break;
		}
		
		return context.getString(id);
	}
	
	public double scaleDown(double value)
	{
		// For Kilo, 1234.0 becomes 1.234, times 10 is 12.34, which rounds to 12, giving 1.2;
		// scaleUp then gives 1200, not 1234.
		return Math.round(value / Math.pow(10, this.exponent) * 10) / 10.0;
	}
	
	public double scaleUp(double value)
	{
		return value * Math.pow(10, this.exponent);
	}
	
	public static MetricPrefix fromValue(final double aValue)
	{
		// Zero is treated like a log of 0 and maps to None, and the sign is ignored.
		double log = aValue == 0.0 ? 0.0 : Math.log10(Math.abs(aValue));
		
		// For example, 0.0005 has a log of about -3.3 and gives Micro, while exactly 1000 has a
		// log of 3 and gives Kilo; every magnitude below 1e-9 falls to Femto.
		if (log < -9.0)
		{
			return MetricPrefix.Femto;
		}
		else if (log < -6)
		{
			return MetricPrefix.Nano;
		}
		else if (log < -3)
		{
			return MetricPrefix.Micro;
		}
		else if (log < 0)
		{
			return MetricPrefix.Milli;
		}
		else if (log < 3)
		{
			return MetricPrefix.None;
		}
		else if (log < 6)
		{
			return MetricPrefix.Kilo;
		}
		else if (log < 9)
		{
			return MetricPrefix.Mega;
		}
		else if (log < 12)
		{
			return MetricPrefix.Giga;
		}
		else
		{
			return MetricPrefix.Tera;
		}
	}
	
	/**
	 * Each call builds a new array in ascending exponent order.
	 */
	public static MetricPrefix[] getAll()
	{
		return new MetricPrefix[] {
				Femto,
				Nano,
				Micro,
				Milli,
				None,
				Kilo,
				Mega,
				Giga,
				Tera,
		};
	}
}
