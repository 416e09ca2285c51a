package com.norvilia.yungo.model.remote_responses;

/**
 * The countries matching a search: the same list as CountryAllResponse.
 */
public class CountrySearchResponse extends CountryAllResponse {
}
