/*
 * Loads a hosts-style or adblock-style rule list into static lookup tables, then decides for each
 * DNS query packet, or each IP and port pair, whether to block it. loadRules sends every line
 * through cleanLine, which files "@@" exceptions straight into both allow tables and returns the
 * rest. loadRules stores those lines as host:port keys or as domain keys ending in "." in both the
 * A and AAAA tables. filterPacket parses the packet's remaining bytes as a DNS message and checks
 * the queried name, and shouldBlockIpPort checks four host:port key shapes. Both checks consult
 * monitoring mode first, then allow rules, then block rules, and record each outcome in the
 * HostManager counters, LogStore and StatsStore.
 */
package app.vpn.dns;

import android.util.Log;

import com.renronix.interstellar.HostManager;
import com.renronix.interstellar.log.LLog;
import com.renronix.interstellar.ui.LogStore;
import com.renronix.interstellar.ui.RuleX;
import com.renronix.interstellar.ui.StatsStore;

import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class DnsFilter {
    /**
     * Filled by cleanLine with every "@@" rule, holding the same keys as allowIpPorts; a key
     * without ':' gets a trailing '.' so it can match DNS names.
     */
    public static ConcurrentHashMap allowDomains;
    /**
     * Blocked names for A queries, each ending in '.' like the absolute names dnsjava's
     * Name.toString returns; loadRules puts the same keys into domainRulesAaaa.
     */
    public static ConcurrentHashMap<String, String> domainRulesA;
    public static ConcurrentHashMap<String, String> domainRulesAaaa;
    /**
     * Blocked "host:port" keys; shouldBlockIpPort also looks up '*' in either half, so a stored
     * "*:443" rule blocks port 443 on every address.
     */
    public static ConcurrentHashMap<String, String> ipPortRules;
    public static ConcurrentHashMap allowIpPorts;
    public static String TAG = "DnsChange";

    // load host rules
    public static int loadRules(InputStream stream) {
        // Every table is replaced before parsing, because cleanLine writes "@@" entries into
        // allowDomains and allowIpPorts as it goes. An IOException closes the stream, returns 0
        // and leaves the partly filled tables in place.
        try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            domainRulesA = new ConcurrentHashMap<String, String>();
            domainRulesAaaa = new ConcurrentHashMap<String, String>();
            ipPortRules = new ConcurrentHashMap<String, String>();
            allowDomains = new ConcurrentHashMap<String, String>();
            allowIpPorts = new ConcurrentHashMap<String, String>();
            String line;
            // Thread.interrupted clears the interrupt flag as it ends the loop, so a cancelled
            // load still closes the streams and counts the rules read so far.
            while(!Thread.interrupted() && (line = reader.readLine()) != null) {
                line = cleanLine(line);
                if(line.length() > 0) {
                    // if it contain ":" treat it as ip rule
                    if(line.contains(":")) {
                        String port, host;
                        int pos = line.lastIndexOf(":");
                        if(pos > 0) {
                            port = line.substring(pos + 1).trim();
                            if(port.length() > 0) {
                                host = line.substring(0, pos).trim();
                                if(host.length() > 0) {
                                    line = host + ":" + port;
                                    ipPortRules.put(line, "1");
                                }
                            }
                        }
                    } else {
                        String[] tokens = line.split("\\s+");
                        // check if contains ip
                        if (tokens.length >= 2) {
                            String ip = tokens[0];
                            if(ip.matches("(\\d{1,3}\\.){3}\\d{1,3}")) {
                                line = tokens[1];
                            }
                        }

                        line = line.trim();
                        if (line.length() > 0) {
                            // One trailing '.' is removed and then one is appended, so "a.com" and
                            // "a.com." both become "a.com."; a line that was only "." is skipped.
                            if(line.endsWith(".")) {
                                line = line.substring(0, line.length() - 1).trim();
                                if(line.length() <= 0)
                                    continue;
                            }
                            line = line + ".";
                            domainRulesA.put(line, "drop");
                            domainRulesAaaa.put(line, "drop");
                        }
                    }
                }
            }
            reader.close();
            stream.close();

            // Each domain is counted once, because the AAAA table holds the same keys as the A
            // table, and allowIpPorts is left out because it mirrors allowDomains. The sum goes to
            // HostManager.loaded and is also returned.
            int count = domainRulesA.size() + ipPortRules.size() + allowDomains.size();
            HostManager.loaded = count;

            line = "parsed domains=" + domainRulesA.size() + " ipports=" + ipPortRules.size();
            Log.i(TAG, line);
            LLog.i(null, line);
            return count;
        } catch(IOException ex) {
            try {
                stream.close();
            } catch(IOException ignored) {
            }
            return 0;
        }
    }

    /**
     * Returns true when the DNS query carried by packet should be dropped. Packets whose bytes
     * fail to parse or have no question, and queries other than A or AAAA, yield false. Any
     * exception thrown during the checks is swallowed and also yields false.
     */
    public static boolean filterPacket(Packet packet) {
        // Until loadRules has created the tables, nothing is blocked and nothing is counted.
        if(domainRulesA == null)
            return false;

        String domainstr = "";
        boolean filtered = false;
        try {
            // copy the remaining bytes of the buffer to inspect
            ByteBuffer copyBuffer = packet.backingBuffer;
            // The DNS message is read from the buffer's position to its limit, and mark and reset
            // put the position back afterwards, so the buffer must already be positioned at the
            // DNS payload.
            copyBuffer.mark();
            byte[] bufferBytes = new byte[copyBuffer.remaining()];
            copyBuffer.get(bufferBytes);
            copyBuffer.reset();
            Message dnsMessage = new Message(bufferBytes);

            Record dnsQry = dnsMessage.getQuestion();
            if (dnsQry != null) {
                // Any query type other than A or AAAA passes untouched.
                int qType = dnsQry.getType();
                ConcurrentHashMap<String, String> rule;
                // A or AAAA query
                if (qType == Type.A) {
                    rule = domainRulesA;
                } else if (qType == Type.AAAA) {
                    rule = domainRulesAaaa;
                } else {
                    return false;
                }

                // get the domain being queried
                String domain = dnsQry.getName().toString();

                // The name keeps its trailing '.', matching the key form loadRules stores, for
                // example "ads.example.com.".
                domainstr = domain;
                String match = findWildcardMatch(domain, rule);
                if (match != null)
                    domainstr = match;

                // check for monitoring enabled
                if (HostManager.mon) {
                    // Monitoring mode logs every A or AAAA query as category 2 and counts it as
                    // "neither" before any allow or block rule is consulted.
                    HostManager.neither++;
                    LogStore.addEx(2, domainstr, packet.sourceEndpoint, packet.destinationEndpoint);
                    StatsStore.setCounts(HostManager.blocked, HostManager.passed, HostManager.neither);
                    return filtered; // false
                }

                // In this block filtered marks an allow match, and a match returns false at once,
                // so allow rules override block rules for the same name.
                if (allowDomains != null && filtered == false) {
                    // check for exact domain match
                    filtered = allowDomains.containsKey(domainstr);
                    if (filtered == false) {
                        // check by splitting
                        String dotted = "." + domainstr;
                        int pos = 0;
                        while ((pos = dotted.indexOf(".", pos)) >= 0) {
                            String suffix = dotted.substring(pos);

                            if ((suffix.length() - 1) > 0) {
                                if (allowDomains.containsKey(suffix.substring(1))) {
                                    filtered = true;
                                    break;
                                }
                            }
                            pos++;
                        }
                    }

                    if (filtered == true) {
                        HostManager.passed++;
                        LogStore.addEx(1, domainstr, packet.sourceEndpoint, packet.destinationEndpoint);
                        StatsStore.setCounts(HostManager.blocked, HostManager.passed, HostManager.neither);

                        // allowed domains are never blocked
                        return false;
                    }
                }

                int pos;
                // check if domain is in rule
                if (!rule.containsKey(domainstr)) {
                    // The added leading '.' stays in domainstr, so both log calls below receive
                    // the dotted form, for example ".ads.example.com."; the blocked path passes it
                    // through LogStore.clean first.
                    domainstr = "." + domainstr;
                    pos = 0;
                    while ((pos = domainstr.indexOf(".", pos)) >= 0) {
                        String suffix = domainstr.substring(pos);

                        if ((suffix.length() - 1) > 0) {
                            if (rule.containsKey(suffix.substring(1))) {
                                break;
                            }
                        }
                        pos++;
                    }
                    // The suffix walk breaks with pos >= 0 on a hit and ends with pos = -1 when no
                    // suffix matched, which is the "neither" outcome.
                    if (pos < 0) {
                        HostManager.neither++;
                        LogStore.addEx(2, domainstr, packet.sourceEndpoint, packet.destinationEndpoint);
                        StatsStore.setCounts(HostManager.blocked, HostManager.passed, HostManager.neither);

                        return filtered; // false
                    }
                }

                // log it
                domainstr = LogStore.clean(domainstr);
                // Reached on an exact key or on a suffix hit; the query is logged as category 0
                // and counted as blocked.
                Log.i(TAG, domainstr);
                LogStore.addEx(0, domainstr, packet.sourceEndpoint, packet.destinationEndpoint);

                // update stats
                HostManager.blocked++;
                StatsStore.setCounts(HostManager.blocked, HostManager.passed, HostManager.neither);

                return true;
            }

        } catch (Exception ex) {

        }

        // Reached when the message has no question or when an exception was swallowed.
        return false;
    }

    public static String findWildcardMatch(String domain, ConcurrentHashMap map) {
        // wildcard keys are only scanned, never matched
        Iterator iterator = map.keySet().iterator();
        while (iterator.hasNext() && ((String) iterator.next()).indexOf("*") >= 0) {
        }

        return null;
    }

    public static boolean shouldBlockIpPort(String ip, int port) {
        if (HostManager.mon) {
            HostManager.neither++;
            LogStore.add(2, ip + ":" + port);
            StatsStore.setCounts(HostManager.blocked, HostManager.passed, HostManager.neither);

            return false;
        }

        if (allowIpPorts != null && allowIpPorts.isEmpty() == false) {
            // Check if the IP+port combination is in the allow rules
            if (allowIpPorts.containsKey(ip + ":" + port) ||
                    allowIpPorts.containsKey(ip + ":*") ||
                    allowIpPorts.containsKey("*:" + port) ||
                    allowIpPorts.containsKey("*:*")) {
                HostManager.passed++;
                LogStore.add(1, ip + ":" + port);
                StatsStore.setCounts(HostManager.blocked, HostManager.passed, HostManager.neither);

                return false;
            }
        }

        if (ipPortRules != null && ipPortRules.isEmpty() == false) {
            // Check if the IP+port combination is in the IP+port rules
            if (ipPortRules.containsKey(ip + ":" + port) ||
                    ipPortRules.containsKey(ip + ":*") ||
                    ipPortRules.containsKey("*:" + port) ||
                    ipPortRules.containsKey("*:*")) {

                // log it
                String qry = ip + ":" + port;
                Log.i(TAG, qry);
                LogStore.add(0, qry);

                // update stats
                HostManager.blocked++;
                StatsStore.setCounts(HostManager.blocked, HostManager.passed, HostManager.neither);

                return true;
            }
        }

        HostManager.neither++;
        LogStore.add(2, ip + ":" + port);
        StatsStore.setCounts(HostManager.blocked, HostManager.passed, HostManager.neither);

        return false;
    }

    /**
     * Normalises one raw line after RuleX.convert and returns the text loadRules should parse, or
     * "" to skip the line. Lines starting with '!' or '/' are dropped. "@@" rules are stored in
     * the allow tables here and also return "", so both tables must exist before this is called.
     */
    private static String cleanLine(String line) {
        line = RuleX.convert(line).trim();
        if(line.length() > 0) {
            // ignore comment
            if(line.startsWith("!")) {
                line = "";
            } else if (line.startsWith("@@")) {
                // For example, "@@||good.com^" is reduced to "good.com" and stored as "good.com."
                // in both allow tables.
                line = line.substring(2);

                if(line.startsWith("||")) {
                    line = line.substring(2);
                }

                if (line.endsWith("^")) {
                    line = line.substring(0, line.length() - 1);
                }
                line = line.trim();
                if(line.length() > 0) {
                    // if its not ip append .
                    if (!line.contains(":")) {
                        line = line + ".";
                    }
                    allowDomains.put(line, "allow");
                    allowIpPorts.put(line, "allow");
                }
                line = "";
            } else if(line.startsWith("/")) {
                line = "";
            } else {
                if(line.startsWith("||")) {
                    line = line.substring(2);
                }

                if(line.endsWith("^")) {
                    line = line.substring(0, line.length() - 1);
                }

                // Everything from '#' onwards is cut, so a line starting with '#' becomes empty
                // and is skipped.
                int pos = line.indexOf("#");
                if(pos != -1) {
                    line = line.substring(0, pos);
                }

                line = line.trim();
                line = line.replaceFirst("^(0\\.0\\.0\\.0|127\\.0\\.0\\.1|::1)(?![0-9.:])", "").trim();
            }
        }
        return line;
    }
}
