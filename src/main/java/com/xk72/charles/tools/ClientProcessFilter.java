/*
 * Adds a note naming the local client process to each proxy event the tool matches, either when
 * the connection opens or when the request URL arrives. A marker attribute on the event makes the
 * lookup run at most once per event. Whether native support is available is read once, at
 * construction, and it decides which of the tool's two lookup helpers is used.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.nativesupport.NativeSupport;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

public final class ClientProcessFilter
    extends ProxyAdapter
    implements CharlesToolFilter {

    private static final String MATCHED_ATTRIBUTE = "ClientProcessFilter.MATCHED";

    private final boolean useNativeProcessLookup;
    private ClientProcessTool tool;

    public ClientProcessFilter(ClientProcessTool tool) {
        super();
        this.useNativeProcessLookup = NativeSupport.isAvailable();
        this.tool = tool;
    }

    public final void update(Configuration configuration) {
    }

    public final void transactionConnect(ProxyEvent event) {
        if (tool.matches(event)) annotateEvent(event);
    }

    public final void receivedRequestURL(ProxyEvent event) {
        if (tool.matches(event)) annotateEvent(event);
    }

    private void annotateEvent(ProxyEvent event) {
        // Both callbacks can match the same event, so without this marker the process lookup would
        // run twice and the note would be added twice.
        if (event.getAttribute(MATCHED_ATTRIBUTE) == null) {
            event.setAttribute(MATCHED_ATTRIBUTE, Boolean.TRUE);
            String processDescriptor;
            if (useNativeProcessLookup)
                processDescriptor = ClientProcessTool.netstatClientProcess(event);
            else
                processDescriptor = ClientProcessTool.lsofClientProcess(event);
            // A null descriptor means the lookup found nothing, and then no note is added.
            if (processDescriptor != null)
                event.addToListAttribute("com.xk72.charles.NOTES", "Client Process: " + processDescriptor);
        }
    }

    public final int getOrder() {
        return 100;
    }

}
