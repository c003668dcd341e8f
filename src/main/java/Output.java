/**
 * Prints each line of the invoice listing to standard output.
 */
public class Output
{
	/**
	 * Writes one line of the listing to standard output.
	 */
	public static void text(String line) throws Throwable
	{
		System.out.println(line);
	}
}
