/*
 * Exposes an account's id, name, display name and type as strings.
 */
package com.jalvatra.contacts;

public interface IAccount {

	public String getId();

	public String getName();

	public String getDisplayName();

	public String getType();
}
