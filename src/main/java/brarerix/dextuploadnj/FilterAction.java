package brarerix.dextuploadnj;

/**
 * What an upload filter does with a file it refuses: Error throws, any other action drops the
 * data.
 */
public enum FilterAction {
	Error,
	Ignore
}
