/*
 * Stand-in for the appcompat library's AppCompatActivity under its obfuscated name e. All members
 * live in android.support.v7.app.AppCompatActivity; this name only adds the type.
 */
package android.support.v7.app;

public class e extends AppCompatActivity {
}
