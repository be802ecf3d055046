package pnf.this_.object.does.not;

/**
 * Stand-in for the obfuscator's runtime class that the obfuscated code calls as
 * {@code Exist.b(Exist.a() ? 1 : 0)}: {@code a()} answers false and {@code b(int)} does nothing.
 */
public class Exist {

    public static boolean a() {
        return false;
    }

    public static void b(int i) {
    }
}
