/*
 * A VippieActivity subclass that adds no behaviour of its own.
 */
package unique.packagename;

public class EmptyActivity extends VippieActivity
{
}
