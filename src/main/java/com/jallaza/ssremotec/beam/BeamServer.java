package com.jallaza.ssremotec.beam;

import java.io.File;

import fi.iki.elonen.SimpleWebServer;

/**
 * Serves the picked files, copied into the cache dir, to the TV by their names there.
 */
public class BeamServer extends SimpleWebServer {
    public BeamServer(String host, int port, File wwwroot, boolean quiet) {
        super(host, port, wwwroot, quiet);
    }
}
