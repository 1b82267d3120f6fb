/*
 * Doubles an int for the tests; results past the int range wrap silently.
 */
package a;

class Helper {
    static int twice(int x) {
        return 2 * x;
    }
}
