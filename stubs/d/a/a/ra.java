// Stand-in for d.a.a.ra, the question record of an obfuscated outside DNS library that DnsFilter
// reads: b is the queried name (absolute, its toString ends in "."), c the query type.
package d.a.a;

import org.xbill.DNS.Name;

public class ra {
    public final Name b;
    public final int c;

    ra(Name b, int c) {
        this.b = b;
        this.c = c;
    }
}
