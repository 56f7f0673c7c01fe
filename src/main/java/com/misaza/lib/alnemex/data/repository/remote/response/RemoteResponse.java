/*
 * Empty class with no fields or methods; it holds no data.
 */
package com.misaza.lib.alnemex.data.repository.remote.response;

public class RemoteResponse {
}
