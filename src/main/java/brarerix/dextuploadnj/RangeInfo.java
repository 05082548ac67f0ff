package brarerix.dextuploadnj;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The single byte range of a Range header: "bytes=0-99", "bytes=100-" (no end) or "bytes=-500"
 * (start -500 with no end, counted back from the end of the file).
 */
public class RangeInfo {
    private static final Pattern SINGLE_RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final long start;
    private final long end;
    private final boolean hasEnd;

    private RangeInfo(long start, long end, boolean hasEnd) {
        this.start = start;
        this.end = end;
        this.hasEnd = hasEnd;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public boolean hasEnd() {
        return hasEnd;
    }

    /**
     * Parses a Range header holding one byte range. Anything else, such as several ranges, another
     * unit, an end before the start or an empty suffix, throws.
     */
    public static RangeInfo parseRange(String range) {
        Matcher m = SINGLE_RANGE.matcher(range.trim());
        if (m.matches()) {
            String first = m.group(1);
            String last = m.group(2);
            if (first.isEmpty()) {
                if (!last.isEmpty() && 0L < Long.parseLong(last)) return new RangeInfo(-Long.parseLong(last), -1L, false);
            } else if (last.isEmpty()) {
                return new RangeInfo(Long.parseLong(first), -1L, false);
            } else if (Long.parseLong(first) <= Long.parseLong(last)) {
                return new RangeInfo(Long.parseLong(first), Long.parseLong(last), true);
            }
        }
        throw new DEXTUploadNJException(String.format("[DEXTNJ: RangeInfo.parseRange] The range[%1$s] is not a single byte range.", range));
    }
}
