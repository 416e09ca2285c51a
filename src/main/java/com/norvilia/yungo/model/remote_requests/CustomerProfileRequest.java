package com.norvilia.yungo.model.remote_requests;

import com.norvilia.yungo.model.remote_responses.CustomerProfileResponse;

/**
 * PATCH body of the profile: the fields of the profile answer. The shared Gson leaves null fields
 * out of the body.
 */
public class CustomerProfileRequest extends CustomerProfileResponse {
}
