/*
 * Stand-in for the support library's ContextCompat under its obfuscated name b_2. The static
 * members live in android.support.v4.content.ContextCompat.
 */
package android.support.v4.content;

public class b_2 extends ContextCompat {

    protected b_2() {
    }
}
