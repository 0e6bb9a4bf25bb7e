/*
 * Groups static int values into nested classes by kind. The fields are public and not final, so
 * they are not compile-time constants, and any code can reassign them at runtime; readers always
 * see the current value.
 */
package ledger;

public final class ResourceIds {

    public static final class DimenIds {
        public static int DIMEN_ID_A = 0x7F07005E;
        public static int DIMEN_ID_B = 0x7F07006C;
    }

    public static final class DrawableIds {
        public static int DRAWABLE_ID_A = 0x7F0E00A1;
        public static int DRAWABLE_ID_B = 0x7F0E00A2;
    }

    public static final class LayoutIds {
        public static int LAYOUT_ID_A = 2131492864;
    }

    public static final class StringIds {
        public static int STRING_ID_A = 2131755008;
        public static int STRING_ID_B = 2131755009;
        public static int STRING_ID_C = 2131755014;
    }

}
