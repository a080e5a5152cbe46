package app.res;

/**
 * Generated attr id constants, named after their resource id values.
 */
public final class AttrIds {
    /**
     * 0x7f01000c is 2130706432 + 65536 + 12, giving 2130771980.
     */
    public static final int attr7f01000c = 2130771980;
    public static final int attr7f010023 = 2130772003;
    public static final int attr7f010024 = 2130772004;
    public static final int attr7f010028 = 2130772008;
}
