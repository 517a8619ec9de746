package util;

/**
 * Static helper for creating tags to be used in logging.
 */

public final class LogTags {
	/**
	 * Returns a tag which will be used to log messages from anyobject.
	 *
	 * @param o the object to create the tag for
	 * @return tag to be used for all log message from this object
	 */
	public static final String tagFor(Object o) {
		String simpleName = o.getClass().getSimpleName();
		// Cut to 23 chars, Android's classic log-tag length limit. For example, a 30-char class
		// name keeps only its first 23.
		return simpleName.length() > 23 ? simpleName.substring(0, 23) : simpleName;
	}
}
