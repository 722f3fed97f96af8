/*
 * Decides which responses the HTTP client follows as redirects: 301, 302, 303 and 307, whatever
 * the request method is.
 */
package com.chinaMobile;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

// Follows a redirect's Location for the POST of fetchOnlineConfig too, not only for GET and HEAD.
final class AgentRedirectHandler extends DefaultRedirectHandler {

    public boolean isRedirectRequested(HttpResponse response, HttpContext context)
    {
        switch (response.getStatusLine().getStatusCode()) {
            case 301:
            case 302:
            case 303:
            case 307:
                return true;
        }
        // Every other status, 200 included, ends the request with that response.
        return false;
    }
}
