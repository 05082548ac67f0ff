package brarerix.dextuploadnj.parser;

/**
 * Whether a filter lets the current item through or has filtered it.
 */
enum FilterActionStatus {
	NoAction,
	Filtered
}
