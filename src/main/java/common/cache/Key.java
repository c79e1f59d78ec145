/*
 * Builds a value key from a class plus an ordered list of components, for use in hash maps. Two
 * keys are equal when their classes match and their components are pairwise equal by
 * ObjectUtils.equals, which counts two nulls as equal.
 */
package common.cache;

import org.apache.commons.lang.ObjectUtils;

public class Key {

    private Class<?> clazz;
    private Object[] data;

    public Key(Class<?> clazz, Object... data) {
        this.clazz = clazz;
        this.data = data;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof Key) {
            Key key = (Key) object;

            if (!key.clazz.equals(clazz))
                return false;

            if (data.length != key.data.length)
                return false;

            for (int i = 0; i < data.length; i += 1) {
                if (!ObjectUtils.equals(data[i], key.data[i]))
                    return false;
            }

            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        int code = clazz.hashCode();

        // Summing the weighted hashes ignores order, so (a, b) and (b, a) share a hash although
        // equals still tells them apart.
        for (Object o : data)
            code += 17 * (o == null ? 0 : o.hashCode());

        return code;
    }

}
