package de.ei.eas2.db;

/**
 * Base of the row classes: the row version (0 = not stored yet) and the one-line text record that
 * the config protocol carries.
 */
public abstract class DbObject {

	private static int compatibility = 0;

	private int version = 0;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * sets the schema generation that records follow
	 */
	public static void setCompatibility(int generation) {
		compatibility = generation;
	}

	public static int getCompatibility() {
		return compatibility;
	}

	/**
	 * writes this object as one line
	 */
	public String saveObject() {
		throw new UnsupportedOperationException("not yet written");
	}

	/**
	 * reads the fields from a line written by saveObject()
	 */
	public void loadObject(String record) throws LoadObjectException {
		throw new UnsupportedOperationException("not yet written");
	}

	public static class LoadObjectException extends Exception {
		public LoadObjectException(String message) {
			super(message);
		}

		public LoadObjectException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
