package app.res;

/**
 * Generated layout id constants, named after their resource id values.
 */
public final class LayoutIds {
    /**
     * 0x7f030001 is 2130706432 + 3 × 65536 + 1, giving 2130903041.
     */
    public static final int layout7f030001 = 2130903041;
    public static final int layout7f030003 = 2130903043;
}
