/*
 * Maps one-character variable names to values in a 256-slot array. Positional arguments fill X, Y,
 * Z, W, then '5' to '9' and '0'.
 */
package common.formatastic;

public class FormatParameters {
    private Object[] values;

    /**
     * Arguments past the tenth are ignored, and missing ones leave their slots null. For example,
     * (3, 0) sets X=3 and Y=0 and leaves Z null.
     */
    public FormatParameters(Object... params) {
        values = new Object[256];

        char[] variables = new char[] {'X', 'Y', 'Z', 'W', '5', '6', '7', '8', '9', '0'};
        for (int i = 0; i < variables.length; i++)
            if (i < params.length)
                set(variables[i], params[i]);
    }

    public void set(char var, Object value) {
        values[varToIndex(var)] = value;
    }

    public Object get(char var) {
        return values[varToIndex(var)];
    }

    /**
     * X to W map to 49 to 52, the codes of '1' to '4', so '1' and X share one slot. Any other char
     * uses its own code, and a code of 256 or more throws ArrayIndexOutOfBoundsException.
     */
    private int varToIndex(char var) {

        if (var == 'X')
            return 49;
        if (var == 'Y')
            return 50;
        if (var == 'Z')
            return 51;
        if (var == 'W')
            return 52;
        return var;
    }
}
