// Stand-in for the host platform: the comparison operators of a filter.
package kd.bos.orm.query;

/**
 * Only two operators; the platform's QCP defines more.
 */
public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
}
