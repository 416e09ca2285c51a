/*
 * Thread subclass that stores an IResultSetter, set through setResultSetter, in a protected field
 * that subclasses can reach.
 */
package unique.packagename.http;

public class ThreadWithResult extends Thread {
	protected IResultSetter setter;
	
	public void setResultSetter(IResultSetter setter) {
		this.setter = setter;
    }
}
