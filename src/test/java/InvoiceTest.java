/*
 * Runs the Invoice listing end to end and compares its exact printed text with strings built from
 * the constants below. Records are FA-tagged strings whose attributes s and t come before
 * pipe-separated fields and a package encoding. Each test drives main, print_invoices,
 * print_invoice or print_packages through capture, which must wrap every call so that System.out
 * is restored even if Invoice throws.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

public class InvoiceTest
{
	/**
	 * Used as the rule above and below the column titles, and as the line that closes each
	 * record's package listing.
	 */
	static final String SEPARATOR="----------------------------------------------------------------------------------";
	static final String HEADER=SEPARATOR+"\n"
		+"INVOICE NUMBER     | FROM       | TO         | AGREEMENT #  | CARD NUMBER  | PLN\n"
		+SEPARATOR+"\n";

	/**
	 * The trailing pipe makes the appended package encoding the next field; SUMMARY_1 shows field
	 * 2 as the invoice number, fields 3 and 4 as dates, field 1 as the agreement and field 11 as
	 * the amount.
	 */
	static final String FIELDS_1="A/100|FV/1|2026-01-01|2026-01-31|2026-02-01|0|0|0|0|0|99.90|PL1|2026-02-15|";
	static final String FIELDS_2="A/200|FV/2|2026-01-01|2026-01-31|2026-02-01|0|0|0|0|0|120.00|PL2|2026-02-15|";
	static final String PACKAGES="17$8%K1%59.90#30%K2%10.00^2$31%K3%30.00";
	/**
	 * The s attribute appears in the CARD NUMBER column and t picks the name tables, so RECORD_2's
	 * different t changes only the spelling of the names.
	 */
	static final String RECORD_1="<FA s=\"111\" t=\"5d88005\">"+FIELDS_1+PACKAGES+"||0|7|1|1</FA>";
	static final String RECORD_2="<FA s=\"222\" t=\"5e1959b\">"+FIELDS_2+PACKAGES+"||0|8|1|1</FA>";

	/**
	 * The amount column is padded to 18 characters, so 99.90 gets 13 trailing spaces and 120.00
	 * gets 12.
	 */
	static final String SUMMARY_1="FV/1               | 2026-01-01 | 2026-01-31 | A/100        | 111          | 99.90             \n";
	static final String SUMMARY_2="FV/2               | 2026-01-01 | 2026-01-31 | A/200        | 222          | 120.00            \n";

	/**
	 * Left-justifies the name to 56 characters and then adds a space and the price, so HBO is
	 * followed by 53 spaces and then one more.
	 */
	static String service_line(String name, String price)
	{
		return "   - "+String.format("%-56s", name)+" "+price+"\n";
	}

	/**
	 * Template 5d88005 spells the names without Polish diacritics, while 5e1959b prints the same
	 * services with them.
	 */
	static final String PACKAGES_05d88005=" Pakiety\n"
		+service_line("Kanaly tematyczne nc+", "59.90")
		+service_line("Czynsz najmu sprzetu", "10.00")
		+" Opcje dodatkowe\n"
		+service_line("HBO", "30.00");

	/**
	 * Autoflush plus decoding with the same UTF-8 charset keeps diacritics intact, and the finally
	 * block keeps a failing job from silencing later tests.
	 */
	static String capture(Executable job) throws Throwable
	{
		PrintStream old=System.out;
		ByteArrayOutputStream os=new ByteArrayOutputStream();
		System.setOut(new PrintStream(os, true, StandardCharsets.UTF_8));
		try
		{
			job.execute();
		}
		finally
		{
			System.setOut(old);
		}
		return os.toString(StandardCharsets.UTF_8);
	}

	@Test
	public void main_prints_header_and_one_summary_line_per_record(@TempDir Path dir) throws Throwable
	{
		// Both records sit on one line, and main prints summaries with no package lines.
		Path file=dir.resolve("invoices.txt");
		Files.writeString(file, RECORD_1+RECORD_2+"\n");
		String out=capture(() -> Invoice.main(new String[] { file.toString() }));
		assertEquals(HEADER+SUMMARY_1+SUMMARY_2, out);
	}

	@Test
	public void print_invoices_lists_packages_with_each_records_own_template() throws Throwable
	{
		// A one-element array lets the lambda store the return value, because captured locals must
		// be effectively final.
		int[] count=new int[1];
		String out=capture(() -> count[0]=Invoice.print_invoices(RECORD_1+RECORD_2, 1, 30));
		assertEquals(HEADER
			+SUMMARY_1+PACKAGES_05d88005+SEPARATOR+"\n"
			+SUMMARY_2+" Pakiety\n"
			+service_line("Kanały tematyczne nc+", "59.90")
			+service_line("Czynsz najmu sprzętu", "10.00")
			+" Opcje dodatkowe\n"
			+service_line("HBO", "30.00")
			+SEPARATOR+"\n", out);
		assertEquals(2, count[0]);
	}

	@Test
	public void print_packages_decodes_one_encoding_with_a_templates_tables() throws Throwable
	{
		String out=capture(() -> Invoice.print_packages(1, PACKAGES, Invoice.get_service_packages_hash("5d88005"), Invoice.get_services_hash("5d88005")));
		assertEquals(PACKAGES_05d88005, out);
	}

	@Test
	public void print_header_and_print_invoice_print_one_record() throws Throwable
	{
		String out=capture(() ->
		{
			Invoice.print_header();
			// Fields are passed without the FA wrapper, and the card and template are passed
			// separately; mode 0 prints the summary only.
			Invoice.print_invoice(FIELDS_1+PACKAGES, "111", "5d88005", 0);
		});
		assertEquals(HEADER+SUMMARY_1, out);
	}

	@Test
	public void print_invoices_prints_nothing_for_mp_input_and_stops_at_max_num() throws Throwable
	{
		int[] count=new int[1];
		// Input that begins with <MP> prints nothing, not even the header, and counts zero
		// records.
		String out=capture(() -> count[0]=Invoice.print_invoices("<MP>"+RECORD_1, 0, 30));
		assertEquals("", out);
		assertEquals(0, count[0]);

		// A max_num of 1 stops after the first record.
		out=capture(() -> count[0]=Invoice.print_invoices(RECORD_1+RECORD_2, 0, 1));
		assertEquals(HEADER+SUMMARY_1, out);
		assertEquals(1, count[0]);
	}

	@Test
	public void short_records_print_summary_without_packages_or_nothing() throws Throwable
	{
		String out=capture(() ->
		{
			// Thirteen fields still print the summary but no packages; ten fields, which end
			// before the amount, print nothing.
			Invoice.print_invoice("A/100|FV/1|2026-01-01|2026-01-31|2026-02-01|0|0|0|0|0|99.90|PL1|2026-02-15", "111", "5d88005", 1);
			Invoice.print_invoice("A/100|FV/1|2026-01-01|2026-01-31|2026-02-01|0|0|0|0|0", "111", "5d88005", 1);
		});
		assertEquals(SUMMARY_1, out);
	}

	@Test
	public void unknown_template_and_malformed_service_in_package_listing() throws Throwable
	{
		// For an unknown template, both the heading and the service name print as undefined, and
		// the price is kept.
		String out=capture(() -> Invoice.print_packages(1, "17$8%K1%59.90", Invoice.get_service_packages_hash("0000000"), Invoice.get_services_hash("0000000")));
		assertEquals(" undefined\n"+service_line("undefined", "59.90"), out);

		// A service with no price silences its whole group, heading included, while the earlier
		// group prints normally.
		out=capture(() -> Invoice.print_packages(1, PACKAGES+"#36%K5", Invoice.get_service_packages_hash("5d88005"), Invoice.get_services_hash("5d88005")));
		assertEquals(" Pakiety\n"+service_line("Kanaly tematyczne nc+", "59.90")+service_line("Czynsz najmu sprzetu", "10.00"), out);
	}

	@Test
	public void main_without_argument_prints_nothing() throws Throwable
	{
		assertEquals("", capture(() -> Invoice.main(new String[0])));
	}

	@Test
	public void print_invoices_stops_at_a_start_tag_cut_before_its_end() throws Throwable
	{
		int[] count=new int[1];
		// A start tag cut off before its end must stop the scan, and the preemptive timeout turns
		// a scan that never ends into a failure instead of a hang.
		String out=assertTimeoutPreemptively(Duration.ofSeconds(10), () -> capture(() -> count[0]=Invoice.print_invoices(RECORD_1+"<FA s=\"9", 0, 30)));
		assertEquals(HEADER+SUMMARY_1, out);
		assertEquals(1, count[0]);
	}
}
