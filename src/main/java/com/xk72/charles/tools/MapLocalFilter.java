/*
 * Serves matching requests from local files instead of the remote server. update keeps only
 * enabled mappings that have a source location and a non-empty destination, and publishes that
 * list through a volatile field. When a request URL arrives, the matching mappings are tried in
 * the order findAllMatches returns them. A destination that is a file is served directly; a
 * destination that is a directory is joined with the part of the request path left over after the
 * source pattern. The chosen file is served by a local server thread started for that request, and
 * the event is redirected to the loopback address and that server's port. Each mapping that is
 * skipped leaves a note on the event.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.transaction.summary.SummaryUtils;
import com.xk72.charles.lib.ProtocolUtils;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http2.Http2ProxyHandler;
import com.xk72.util.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public final class MapLocalFilter
    extends ProxyAdapter
    implements CharlesToolFilter {

    private static final Logger LOGGER = Logger.getLogger("com.xk72.charles.tools.MapLocalTool.MapLocalFilter");

    private volatile List<MapLocalTool.MapLocalConfiguration.MapLocalMapping> mappings;

    public final void update(Configuration configuration) {
        // A new list is built and then assigned, so requests already in progress keep iterating
        // over the old list.
        List<MapLocalTool.MapLocalConfiguration.MapLocalMapping> mappings = new ArrayList<>();
        for (MapLocalTool.MapLocalConfiguration.MapLocalMapping mapping : ((MapLocalTool.MapLocalConfiguration)configuration).getMappings()) {
            if (mapping.isEnabled()) {
                if (mapping.getSourceLocation() != null) {
                    if (mapping.getDest() != null) {
                        if (mapping.getDest().length() > 0) mappings.add(mapping);
                    }
                }
            }
        }
        this.mappings = mappings;
    }

    /**
     * Returns the first file that a matching mapping resolves to, or null if none does, using the
     * same rules and notes as receivedRequestURL.
     */
    private File findLocalFile(ProxyEvent event) throws IOException {
        Location sourceLocation;
        String dest;
        boolean caseSensitive;

        for (Iterator i = LocationMatcher.findAllMatches(event.toLocation(), mappings).iterator(); i.hasNext();) {
            final MapLocalTool.MapLocalConfiguration.MapLocalMapping mapping = (MapLocalTool.MapLocalConfiguration.MapLocalMapping)i.next();
            sourceLocation = mapping.getSourceLocation();
            dest = mapping.getDest();
            caseSensitive = mapping.isCaseSensitive();

            File destFile;
            if (!(destFile = new File(dest)).exists()) {
                LOGGER.warning("Map Local: " + sourceLocation + ": destination doesn't exist: " + dest);
                event.addToListAttribute("com.xk72.charles.NOTES", "Map Local: destination doesn't exist: " + dest);
            } else {
                if (destFile.isDirectory()) {
                    String remainder;
                    remainder = LocationMatcher.remainingPath(sourceLocation, true, event.getPath());
                    remainder = "/" + (remainder != null ? SummaryUtils.toLocalPath(remainder) : "");
                    File localFile;
                    if ((localFile = new File(destFile, remainder)).exists() && localFile.isFile() && isWithin(destFile, localFile)) {
                        if (caseSensitive && !isCaseSensitiveMatch(destFile, localFile)) {
                                LOGGER.warning("Map Local: " + sourceLocation + ": requested file doesn't exist case-sensitive so not serving: " + localFile);
                                event.addToListAttribute("com.xk72.charles.NOTES", "Map Local: requested file doesn't exist case-sensitive so not serving: " + localFile);
                        } else {
                            return localFile;
                        }
                    } else {
                        LOGGER.warning("Map Local: " + sourceLocation + ": requested file doesn't exist so not serving: " + localFile);
                        event.addToListAttribute("com.xk72.charles.NOTES", "Map Local: requested file doesn't exist so not serving: " + localFile);
                    }
                } else return destFile;
            }
        }

        return null;
    }

    public final void receivedRequestAddress(ProxyEvent event) {
        // Push promises are disabled for locations that any active mapping matches, so pushed
        // responses are not served from the remote server.
        Http2ProxyHandler.disablePushPromise(event, mappings, "Push promise disabled due to matching Map Local locations.");
    }

    public final void receivedRequestURL(ProxyEvent event) {
        Location sourceLocation;
        String dest;
        boolean caseSensitive;
        File localFile = null;

        try {
            for (Iterator i = LocationMatcher.findAllMatches(event.toLocation(), mappings).iterator(); i.hasNext();) {
                final MapLocalTool.MapLocalConfiguration.MapLocalMapping mapping = (MapLocalTool.MapLocalConfiguration.MapLocalMapping)i.next();
                sourceLocation = mapping.getSourceLocation();
                dest = mapping.getDest();
                caseSensitive = mapping.isCaseSensitive();

                File destFile;
                // A missing destination is logged and noted on the event, and the next matching
                // mapping is tried.
                if (!(destFile = new File(dest)).exists()) {
                    LOGGER.warning("Map Local: " + sourceLocation + ": destination doesn't exist: " + dest);
                    event.addToListAttribute("com.xk72.charles.NOTES", "Map Local: destination doesn't exist: " + dest);
                } else {
                    if (destFile.isDirectory()) {
                        String remainder;
                        // Example: with a remainder of css/site.css, the candidate file is
                        // dest/css/site.css. A null remainder gives "/", which is the directory
                        // itself, and isFile then rejects it.
                        remainder = LocationMatcher.remainingPath(sourceLocation, true, event.getPath());
                        remainder = "/" + (remainder != null ? SummaryUtils.toLocalPath(remainder) : "");
                        File tempLocalFile;
                        // The file must exist, must be a regular file and must stay inside the
                        // destination directory; a path whose ".." elements climb out of the
                        // directory fails isWithin.
                        if ((tempLocalFile = new File(destFile, remainder)).exists() && tempLocalFile.isFile() && isWithin(destFile, tempLocalFile)) {
                            // With case sensitivity on, a file that only matches because the file
                            // system ignores case is refused, and the next mapping is tried.
                            if (caseSensitive && !isCaseSensitiveMatch(destFile, tempLocalFile)) {
                                LOGGER.warning("Map Local: " + sourceLocation + ": requested file doesn't exist case-sensitive so not serving: " + tempLocalFile);
                                event.addToListAttribute("com.xk72.charles.NOTES", "Map Local: requested file doesn't exist case-sensitive so not serving: " + tempLocalFile);
                            } else {
                                localFile = tempLocalFile;
                                break;
                            }
                        } else {
                            LOGGER.warning("Map Local: " + sourceLocation + ": requested file doesn't exist so not serving: " + tempLocalFile);
                            event.addToListAttribute("com.xk72.charles.NOTES", "Map Local: requested file doesn't exist so not serving: " + tempLocalFile);
                        }
                    } else {
                        // A destination that is a single file is served for every path the mapping
                        // matches, whatever the remainder is.
                        localFile = destFile;
                        break;
                    }
                }
            }

            if (localFile != null) {
                LocalFileServer localFileServer;
                // Secure protocols get the secure server variant, so the client's secured
                // connection can be answered locally.
                if (ProtocolUtils.isSecure(event.getProtocol()))
                    localFileServer = new SecureLocalFileServer(localFile);
                else
                    localFileServer = new LocalFileServer(localFile);
                // A new server thread is started for each mapped request, and the event is
                // redirected to its port on the next line.
                ThreadUtils.start(localFileServer);
                // InetAddress.getByName(null) returns the loopback address, so the connection goes
                // to the local server rather than the original host.
                event.setRemoteAddress(InetAddress.getByName(null));
                event.setRemotePort(localFileServer.getPort());
                event.addToListAttribute("com.xk72.charles.NOTES", "Mapped to local file: " + localFile);
            }
        } catch (IOException e) {
            // I/O failures from the file checks or the address lookup are wrapped in
            // ProxyException.
            throw new ProxyException(e);
        }
    }

    // The file must stay below the root once "." and ".." path elements are resolved
    private static boolean isWithin(File root, File file) {
        Path rootPath = root.toPath().toAbsolutePath().normalize();
        Path filePath = file.toPath().toAbsolutePath().normalize();
        return filePath.startsWith(rootPath);
    }

    // Every path element below the root must match the name of its canonical file exactly
    private static boolean isCaseSensitiveMatch(File clientRoot, File localFile) throws IOException {
        File current = localFile;
        // The loop climbs parent directories until it reaches a File equal to the root, so only
        // the elements below the root are compared; if no parent equals the root, it runs up to
        // the top and stops on null.
        while (current != null && !current.equals(clientRoot)) {
            String expected = current.getName();
            // getCanonicalFile returns the name as stored on disk, and it also resolves symbolic
            // links, so a request for Index.html fails when the file is named index.html, and a
            // linked element whose target has a different name fails too.
            String actual = current.getCanonicalFile().getName();
            if (!expected.equals(actual)) return false;
            current = current.getParentFile();
        }
        return true;
    }

    public final int getOrder() {
        return 72;
    }

}
