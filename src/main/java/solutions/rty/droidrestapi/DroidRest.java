/*
 * Hands out a fresh request builder for each new call chain.
 */
package solutions.rty.droidrestapi;

public class DroidRest {

    public static DroidRestBuilder Builder() {
        return new DroidRestBuilder();
    }

}
