/**
 * Pads column text with trailing spaces so the invoice listing lines up, and never truncates text
 * that is already wide.
 */
public class Utils
{
	/**
	 * Returns str padded on the right with spaces to width characters, so that columns line up. A
	 * str that is already width characters or longer comes back whole.
	 */
	public static String padded_string(String str, int width) throws Throwable
	{
		String res=str;
		while (res.length()<width)
			res+=" ";

		return res;
	}
}
