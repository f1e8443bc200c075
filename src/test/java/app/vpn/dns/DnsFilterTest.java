/*
 * Loads a mixed rules text into DnsFilter and checks which DNS queries and which address-port
 * pairs it blocks; true means blocked.
 */
package app.vpn.dns;

import static app.vpn.dns.Packets.filter;
import static org.junit.Assert.*;

import com.renronix.interstellar.HostManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xbill.DNS.Type;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class DnsFilterTest {
    static final String RULES = "! comment\n# hosts comment\n0.0.0.0 ads.example.com\n"
            + "127.0.0.1 tracker.example.net # trailing\n||block.example.org^\n||opt.example.org^$third-party\n"
            + "@@||ok.block.example.org^\nplain.example\n10.0.0.5:443\n*:25\n1.2.3.4:*\n@@1.2.3.4:22\n";

    @Test
    public void rulesFileDecidesQueriesAndConnections() throws Exception {
        HostManager.mon = false;
        // Of the 12 lines, the two starting with "!" and "#" are comments, so 10 rules load.
        assertEquals(10, DnsFilter.loadRules(new ByteArrayInputStream(RULES.getBytes())));
        // A rule for a name also covers its subdomains.
        assertTrue(filter("sub.ads.example.com", Type.A));
        assertTrue(filter("ads.example.com", Type.AAAA));
        assertTrue(filter("tracker.example.net", Type.A));
        assertTrue(filter("block.example.org", Type.A));
        // Options after "$" don't stop the rule from matching.
        assertTrue(filter("opt.example.org", Type.A));
        assertTrue(filter("plain.example", Type.A));
        // The @@ exception wins over the broader block rule, both for the name and for names below
        // it.
        assertFalse(filter("ok.block.example.org", Type.A));
        assertFalse(filter("x.ok.block.example.org", Type.A));
        assertFalse(filter("example.com", Type.A));
        // An MX query for a blocked name passes; only A and AAAA queries are filtered here.
        assertFalse(filter("ads.example.com", Type.MX));

        assertTrue(DnsFilter.shouldBlockIpPort("10.0.0.5", 443));
        assertFalse(DnsFilter.shouldBlockIpPort("10.0.0.5", 80));
        // "*:25" blocks port 25 on any address.
        assertTrue(DnsFilter.shouldBlockIpPort("9.9.9.9", 25));
        assertTrue(DnsFilter.shouldBlockIpPort("1.2.3.4", 8080));
        assertFalse(DnsFilter.shouldBlockIpPort("1.2.3.4", 22));
    }
}
