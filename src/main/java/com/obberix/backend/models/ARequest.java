/*
 * Named part of the backend call: supplies outgoing data and consumes its reply.
 */
package com.obberix.backend.models;

import java.util.Map;

public abstract class ARequest {
    abstract public Map<String, Object> getData();
    abstract public String getName();
    abstract public void handler(Map<String, Object> data);
}
