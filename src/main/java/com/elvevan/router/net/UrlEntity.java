/*
 * Holds the API and MQTT server URLs passed to HttpRequest.setUrl.
 */
package com.elvevan.router.net;

public class UrlEntity {
    public String apiUrl;
    public String emqUrl;
}
