package antivirus.scanner;

/**
 * A simple POJO class holding the data needed by the scan report adapter
 */
public final class ScanResultEntry {
	public String fileName;
	/**
	 * When packageName is null, the adapter shows the status in the package row instead.
	 */
	public String packageName;
	public String status;
}
