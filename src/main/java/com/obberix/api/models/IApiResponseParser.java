package com.obberix.api.models;

import java.util.Map;

/**
 * A model that fills itself from one object of an API reply and returns itself.
 */
public interface IApiResponseParser {
    Object fromApiResponse(Map<String, Object> response);
}
