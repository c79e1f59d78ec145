package common.bg.kid.record;

/**
 * The lowest possible level of a KID file. We do not care about everything
 * in the file, only the values that we need.. So this just returns those.
 */
public class KidRecord {
}
