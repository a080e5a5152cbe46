package app.res;

/**
 * Generated string id constants, named after their resource id values.
 */
public final class StringIds {
    /**
     * 0x7f12000b is 2130706432 + 18 × 65536 + 11, giving 2131886091.
     */
    public static final int string7f12000b = 2131886091;
}
