// Stand-in for the platform's string helper of the early-warning kit.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
