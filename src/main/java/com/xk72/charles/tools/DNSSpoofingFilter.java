/*
 * Redirects requests whose location matches an active spoof entry to that entry's address. update
 * rebuilds the active list from the configuration and publishes it through a volatile field, so
 * request threads always read a complete list. For each request address or URL, the filter first
 * disables HTTP/2 push promises on matching locations. It then takes the first matching entry and
 * sets the event's remote address to it, skipping a fresh DNS lookup when the current or cached
 * address already has that host name.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.net.LocationMatcher;
import com.xk72.proxy.CachedResolver;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.Resolver;
import com.xk72.proxy.dns.DnsLookup;
import com.xk72.proxy.http.InterruptableChannel;
import com.xk72.proxy.http2.Http2ProxyHandler;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

final class DNSSpoofingFilter
    extends ProxyAdapter
    implements CharlesToolFilter {

    private DNSSpoofingTool tool;

    private volatile List<DNSSpoofingTool.DNSSpoofingConfiguration.DNSSpoof> spoofs;

    public DNSSpoofingFilter(DNSSpoofingTool tool) {
    }

    public final void update(Configuration configuration)
    {
        // Entries that are disabled, or that have an empty or null name or address, are dropped
        // here, so the matching code never has to check for them.
        List<DNSSpoofingTool.DNSSpoofingConfiguration.DNSSpoof> spoofs = new ArrayList<>();
        for (DNSSpoofingTool.DNSSpoofingConfiguration.DNSSpoof spoof : ((DNSSpoofingTool.DNSSpoofingConfiguration)configuration).getSpoofs()) {
            if (spoof.isEnabled())
                if (spoof.getName() != null && spoof.getName().length() > 0)
                    if (spoof.getAddress() != null && spoof.getAddress().length() > 0)
                        spoofs.add(spoof);
        }
        // Assigning the finished list in one step means readers see either the old list or the new
        // one, never a list that is half built.
        this.spoofs = spoofs;
    }

    public final void receivedRequestAddress(ProxyEvent event) {
        Http2ProxyHandler.disablePushPromise(event, spoofs, "Push promise disabled due to matching DNS Spoofing locations.");
        
        DNSSpoofingTool.DNSSpoofingConfiguration.DNSSpoof spoof;
        // Only the first match that findFirstMatch returns is applied; any later matching entries
        // are ignored.
        if ((spoof = (DNSSpoofingTool.DNSSpoofingConfiguration.DNSSpoof)LocationMatcher.findFirstMatch(event.toLocation(), spoofs)) != null) {
            try {
                String address = spoof.getAddress();

                if (event.getRemoteAddress() != null) {
                    // The event already points at a host with the spoofed name, so the remote
                    // address is left unchanged.
                    if (address.equals(event.getRemoteAddress().getHostName())) {
                        return;
                    }
                }

                InterruptableChannel channel;
                if ((channel = event.getInterruptableChannel()) != null) {
                    Resolver resolver;
                    if ((resolver = channel.getResolver()) != null) {
                        if (resolver instanceof CachedResolver) {
                            // reuse the already resolved address when it matches
                            InetAddress ip;
                            // If the channel's cached resolver already resolved the spoofed host,
                            // its address is reused and no new lookup is made.
                            if ((ip = ((CachedResolver)resolver).getAddress()) != null) {
                                if (address.equals(ip.getHostName())) {
                                    event.setRemoteAddress(ip);
                                    return;
                                }
                            }
                        }
                    }
                }

                // Set the remote address
                event.setRemoteAddress(DnsLookup.lookup(address));
            } catch (Exception e){
                // Lookup failures, and any other failure here, are wrapped in ProxyException.
                throw new ProxyException(e);
            }
        }
    }

    public final void receivedRequestURL(ProxyEvent event) {
        // The URL stage repeats the address handling, so the spoof is also applied when the
        // location is known only once the URL has arrived.
        receivedRequestAddress(event);
    }

    public final int getOrder() {
        return 70;
    }

}
