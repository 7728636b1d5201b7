/*
 * Resolves a DNS SRV name and keeps up to two targets, each as a host and port pair. A lower
 * priority number ranks higher; when priorities tie, the larger weight wins. A record that beats
 * the current best pushes it down to second place. A record that only beats the current second
 * replaces it, and any other record is dropped.
 */
package com.welmelin.android.common.util;

import android.text.TextUtils;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;

public class DnsSrvUtils
{
    
    /**
     * Contact the server using SRV to find the SIP host and port.
     * @param service -- the service name of the SRV query.
     * @param protocol -- tcp or udp.
     * @param domain -- the domain to query.
     * @return array of one or two arrays, each element contain host name and
     * port, or null if nothing was resolved
     */
    public static String[][] resolveSRV(String service, String protocol,
        String domain)
    {
        // Returns null rather than querying a partial name such as "_sip._." when any part is
        // blank.
        if (TextUtils.isEmpty(service) || TextUtils.isEmpty(protocol)
            || TextUtils.isEmpty(domain))
        {
            return null;
        }
        
        String[][] ret = null;
        
        // For example, service "sip", protocol "tcp" and domain "example.com" give
        // "_sip._tcp.example.com".
        String target = "_" + service + "._" + protocol + "." + domain;
        
        // Starting at Integer.MAX_VALUE means the first usable record always takes slot one.
        int port1Priority = Integer.MAX_VALUE;
        int port2Priority = Integer.MAX_VALUE;
        int port1Weight = 0;
        int port2Weight = 0;
        
        String hostname1[] = new String[2];
        String hostname2[] = new String[2];
        
        try
        {
            Lookup lookup1 =
                new Lookup(target, org.xbill.DNS.Type.SRV);
            Record rec1[] = lookup1.run();
            
            // A null result from run means the lookup found no records.
            if (rec1 == null)
            {
                return null;
            }
            
            for (Record element : rec1)
            {
                // The lookup asks only for SRV records, which makes this cast hold.
                SRVRecord record = (SRVRecord) element;
                
                if (record == null || record.getTarget() == null)
                {
                    continue;
                }
                
                final int weight = record.getWeight();
                final int priority = record.getPriority();
                
                // first section
                if (priority < port1Priority || priority == port1Priority
                    && weight > port1Weight)
                {
                    // The old best is copied before slot one is overwritten. hostname1 is changed
                    // in place, so without clone both slots would point to the same array. Trace:
                    // (10,w5,a), then (5,w0,b) moves a down and puts b first; then (10,w60,c) ties
                    // a's priority with a larger weight and replaces it, giving [b, c].
                    if (!TextUtils.isEmpty(hostname1[0]))
                    { // if host name is parsed before, then copy to second
                      // hostname.
                        hostname2 = hostname1.clone();
                        port2Priority = port1Priority;
                        port2Weight = port1Weight;
                    }
                    
                    String target2 = record.getTarget().toString();
                    
                    // DNS names end with a root dot, which is removed so the host can be used
                    // directly.
                    if (target2.endsWith("."))
                    {
                        target2 = target2.substring(0, target2.length() - 1);
                    }
                    
                    hostname1[0] = target2;
                    hostname1[1] = Integer.toString(record.getPort());
                    port1Priority = record.getPriority();
                    port1Weight = weight;
                    
                }
                else if (priority < port2Priority || priority == port2Priority
                    && weight > port2Weight)
                {
                    String target2 = record.getTarget().toString();
                    
                    if (target2.endsWith("."))
                    {
                        target2 = target2.substring(0, target2.length() - 1);
                    }
                    
                    hostname2[0] = target2;
                    hostname2[1] = Integer.toString(record.getPort());
                    port2Priority = record.getPriority();
                    port2Weight = weight;
                }
            }
            
        }
        catch (Exception e)
        {
            // keep whatever hosts were resolved before the failure
        }
        
        // The result has two rows only when both slots are filled, one row when only the best is,
        // and stays null otherwise.
        if (!TextUtils.isEmpty(hostname1[0]) && !TextUtils.isEmpty(hostname2[0]))
        {
            ret = new String[2][2];
            ret[0] = hostname1;
            ret[1] = hostname2;
        }
        else if (!TextUtils.isEmpty(hostname1[0]))
        {
            ret = new String[1][2];
            ret[0] = hostname1;
        }
        
        return ret;
        
    }
}
