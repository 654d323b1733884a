package com.dalralin.backup.server.facade;

/**
 * The web server (Jetty) settings of web.properties, as ServerFacade reads and writes them:
 * the same settings as the API server's (api.properties).
 */
public class WebServerProperties extends APIServerProperties {

}
