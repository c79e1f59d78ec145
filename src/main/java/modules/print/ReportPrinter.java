package modules.print;

/**
 * Used to send the report to a printer
 * 
 */
public interface ReportPrinter {

	/**
	 * Prints a report using its own template
	 * 
	 * @param r Report to print
	 * 
	 * @throws Exception
	 */
	public void print(PrintReport r) throws Exception;

	/**
	 * Prints a report to the printer using another template
	 * 
	 * @param r Report to print
	 * @param t Template to use in rendering
	 */
	public void print(PrintReport r, PrintTemplate t) throws Exception;
}
