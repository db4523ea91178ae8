/*
 * Logs each ORDS call twice, once when the request leaves and once when the response arrives. The
 * request line carries the method and URI at debug level. The response line adds the HTTP status
 * at info level.
 */
package de.elnolix.dc.client;

import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientRequestFilter;
import jakarta.ws.rs.client.ClientResponseContext;
import jakarta.ws.rs.client.ClientResponseFilter;

import org.jboss.logging.Logger;

/**
 * Protokolliert jeden ORDS-Aufruf mit Methode, URI und HTTP-Status.
 */
public class OrdsLoggingFilter implements ClientRequestFilter, ClientResponseFilter {

    private static final Logger LOG = Logger.getLogger(OrdsLoggingFilter.class);

    @Override
    public void filter(ClientRequestContext request) {
        // This line is written before the call is sent, so with debug logging off only the
        // response line with the status appears.
        LOG.debugf("ORDS → %s %s", request.getMethod(), request.getUri());
    }

    @Override
    public void filter(ClientRequestContext request, ClientResponseContext response) {
        LOG.infof("ORDS %s %s → HTTP %d", request.getMethod(), request.getUri(), response.getStatus());
    }
}
