/*
 * Gson target with no fields: any JSON object parses into it and its contents are discarded.
 */
package com.norvilia.yungo.model.remote_responses;

public class AdditionalProp2{

	@Override
 	public String toString(){
		return 
			"AdditionalProp2{" + 
			"}";
		}
}
