package brarerix.dextuploadnj;

/**
 * The filename rule an upload must follow.
 */
public enum NamingRules {
	None,
	Windows,
	UnixNLinux,
	RestrictedUnixNLinux
}
