/*
 * Holds one API call's relative URL, form parameters and response handler, so ApiClient can send,
 * queue and resend it.
 */
package com.obberix.api;

import com.loopj.android.http.RequestParams;
import com.obberix.api.handlers.ApiResponseHandler;

class ApiRequest {
    public ApiResponseHandler handler;
    public RequestParams params;
    public String url;

    public ApiRequest(String url, RequestParams params, ApiResponseHandler handler) {
        this.url = url;
        this.params = params;
        this.handler = handler;
    }
}
