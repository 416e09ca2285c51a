/*
 * Defines how a Policy is inserted, updated and loaded, located by its identify string and type.
 */
package unique.packagename.features.policies;

public interface IPoliciesRepository {

	public void add(Policy policy);

	public void update(Policy policy);

	public Policy fetch(String identify, int type);

	public Policy fetch(Policy.FetchValues fetchValues);
}
