// Stand-in for ftp4j 1.7's it.sauronsoftware.ftp4j.connectors.DirectConnector (ftp4j is served by no registry).
package it.sauronsoftware.ftp4j.connectors;

import it.sauronsoftware.ftp4j.FTPConnector;

public class DirectConnector extends FTPConnector {
}
