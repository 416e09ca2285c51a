/*
 * Callback interface that receives a single Boolean result.
 */
package unique.packagename.http;

public interface IResultSetter {

	public abstract void setResult(Boolean result);

}
