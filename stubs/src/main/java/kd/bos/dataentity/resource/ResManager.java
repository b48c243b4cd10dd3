// Stand-in for the host platform: localized texts; here the given text, formatted with its arguments.
package kd.bos.dataentity.resource;

public class ResManager {
    /**
     * This stub ignores resourceId and project and never translates, whereas the platform looks
     * the text up by them for the current language.
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
