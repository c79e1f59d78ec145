package modules.print.parts;

/**
 * PrintPartContainer representing a single page
 */
public class PrintPage extends PrintPartContainer {
    /**
     * The node is named Page and holds the parts added to this page.
     */
    public PrintPage() {
        super("Page");
    }
}
